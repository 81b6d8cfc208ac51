/*
 * Serves AMF requests over HTTP. `init` builds one filter chain that every request shares. Each
 * POST wraps the request and response in an ActionContext, sends it through that chain, and writes
 * the bytes the chain left in the context as the reply. GET requests, and posts the chain rejects
 * as not AMF, get a plain-text message instead. Any other failure from the chain reaches the
 * container as a ServletException.
 */
package bririria;

import bririria.action.ActionContext;
import bririria.filter.AdapterFilter;
import bririria.filter.ErrorFilter;
import bririria.filter.GatewayFilter;
import bririria.filter.SecurityFilter;
import bririria.filter.SerializationFilter;
import bririria.io.NotAMFException;
import bririria.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 *  The servlet that Flash clients call with AMF messages
 *
 */

public class Gateway extends HttpServlet
{
    private String serverPlatform;

    /**
     *  The first filter of the chain
     */
    private GatewayFilter filterChain;

    public void init() throws ServletException
    {
        // The platform is looked up in order: this servlet's init parameter, then the web app's
        // context parameter, then the container's own server info string.
        serverPlatform = getInitParameter("SERVER_PLATFORM");
        if (serverPlatform == null)
            serverPlatform = getServletContext().getInitParameter("SERVER_PLATFORM");
        if (serverPlatform == null)
            serverPlatform = getServletContext().getServerInfo();

        // The order here is the order every request passes through: serialization first, then
        // error handling, then security, with the adapter filter last.
        filterChain = new SerializationFilter(this);
        GatewayFilter errorFilter = new ErrorFilter(this);
        GatewayFilter securityFilter = new SecurityFilter(this);
        filterChain.setNext(errorFilter);
        errorFilter.setNext(securityFilter);
        securityFilter.setNext(new AdapterFilter(this, getServletConfig()));
    }

    /**
     *  The platform the gateway runs on: JRun, ColdFusion, ColdFusion on J2EE, iPlanet or another container
     */
    public String getServerPlatform()
    {
        return serverPlatform;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // A GET carries no AMF body, so it always gets the same "not AMF" text.
        writeText(response, RB.getString(SerializationFilter.class, "SerializationFilter.notAMF"));
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ActionContext context = new ActionContext(this, request, response);
        try
        {
            // The context the chain returns is the one used below, so a filter may hand back a new
            // context rather than filling in the one passed in.
            context = filterChain.invoke(context);
        }
        catch (NotAMFException e)
        {
            writeText(response, e.getMessage());
            return;
        }
        catch (Throwable t)
        {
            throw new ServletException(t);
        }
        ByteArrayOutputStream binary = context.getBinaryResponse();
        response.setContentType("application/x-amf");
        // The content length is taken from the buffered reply before any byte is written.
        response.setContentLength(binary.size());
        binary.writeTo(response.getOutputStream());
    }

    private void writeText(HttpServletResponse response, String text) throws IOException
    {
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().print(text);
    }
}
