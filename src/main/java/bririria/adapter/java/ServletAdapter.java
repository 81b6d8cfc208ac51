package bririria.adapter.java;

import bririria.action.ActionContext;
import bririria.adapter.ServiceAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 *
 *  Calls a servlet of the web app by its name. The servlet is included with the call in
 *  request attributes and leaves its result in another.
 *
 */

public class ServletAdapter extends ServiceAdapter
{
    /**
     *  Request attribute with the service name
     */
    public static final String SERVICE_NAME = "bririria.serviceName";

    /**
     *  Request attribute with the function name, null for a describe request
     */
    public static final String FUNCTION_NAME = "bririria.functionName";

    /**
     *  Request attribute with the List of arguments
     */
    public static final String PARAMETERS = "bririria.parameters";

    /**
     *  Request attribute in which the servlet leaves its result
     */
    public static final String RESULT = "bririria.result";

    public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters) throws Exception
    {
        return getDispatcher(serviceName, functionName) != null;
    }

    public Object invokeFunction(ActionContext context, String serviceName, String functionName, List parameters) throws Throwable
    {
        HttpServletRequest request = context.getHttpRequest();
        request.setAttribute(SERVICE_NAME, serviceName);
        request.setAttribute(FUNCTION_NAME, functionName);
        request.setAttribute(PARAMETERS, parameters);
        request.removeAttribute(RESULT);
        getDispatcher(serviceName, functionName).include(request, context.getHttpResponse());
        return request.getAttribute(RESULT);
    }

    /**
     *  The servlet describes itself when called without a function name
     */
    public Object describeService(ActionContext context, String serviceName) throws Throwable
    {
        return invokeFunction(context, serviceName, null, new ArrayList());
    }

    /**
     *  @return the dispatcher of the servlet that serves the call, or null
     */
    protected RequestDispatcher getDispatcher(String serviceName, String functionName) throws Exception
    {
        return gateway.getServletContext().getNamedDispatcher(serviceName);
    }

    /**
     *  @return the dispatcher of a file of the web app, or null when the file is not there
     */
    protected RequestDispatcher getFileDispatcher(String path) throws Exception
    {
        ServletContext servletContext = gateway.getServletContext();
        return servletContext.getResource(path) == null ? null : servletContext.getRequestDispatcher(path);
    }
}
