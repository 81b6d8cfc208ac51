package bririria.security;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 *  Login through the container's own user store
 *
 */

public class JRunLoginCommand implements LoginCommand
{
    public void localAuthentication(String username, String password, HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // a request with several bodies logs in once
        if (!username.equals(request.getRemoteUser()))
        {
            request.login(username, password);
        }
    }
}
