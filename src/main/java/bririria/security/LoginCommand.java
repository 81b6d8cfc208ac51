package bririria.security;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 *  Authenticates the user of a Credentials header with the platform
 *
 */

public interface LoginCommand
{
    /**
     *  @throws Exception when the platform refuses the user
     */
    void localAuthentication(String username, String password, HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws Exception;
}
