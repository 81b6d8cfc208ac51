package bririria.adapter.coldfusion;

import bririria.adapter.java.ServletAdapter;

import java.net.URL;

import javax.servlet.RequestDispatcher;

/**
 *
 *  Calls a web service through ColdFusion: the service name is the web service's URL
 *
 */

public class CFWSAdapter extends ServletAdapter
{
    /**
     *  The name of the ColdFusion servlet in the web app
     */
    public static final String COLDFUSION_SERVLET = "ColdFusion";

    protected RequestDispatcher getDispatcher(String serviceName, String functionName) throws Exception
    {
        try
        {
            new URL(serviceName);
        }
        catch (java.net.MalformedURLException e)
        {
            return null;
        }
        return gateway.getServletContext().getNamedDispatcher(COLDFUSION_SERVLET);
    }
}
