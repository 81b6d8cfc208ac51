package bririria.adapter;

import bririria.Gateway;
import bririria.action.ActionContext;

import java.util.Iterator;
import java.util.List;

/**
 *
 *  Reaches the services of one kind for the gateway
 *
 */

public abstract class ServiceAdapter
{
    protected Gateway gateway;

    public void setGateway(Gateway gateway)
    {
        this.gateway = gateway;
    }

    public String getName()
    {
        return getClass().getName();
    }

    /**
     *  @param functionName null when the service is to be described
     *  @param parameters null when the service is to be described
     */
    public abstract boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters) throws Exception;

    public abstract Object invokeFunction(ActionContext context, String serviceName, String functionName, List parameters) throws Throwable;

    /**
     *  @return the functions of the service with their arguments
     */
    public abstract Object describeService(ActionContext context, String serviceName) throws Throwable;

    /**
     *  The key of a call's shape: service, function and the types of the parameters
     */
    public static String createInvocationKey(String serviceName, String functionName, List parameters)
    {
        StringBuffer key = new StringBuffer(serviceName).append('.').append(functionName).append('(');
        if (parameters != null)
        {
            Iterator iter = parameters.iterator();
            while (iter.hasNext())
            {
                Object p = iter.next();
                key.append(p == null ? "null" : p.getClass().getName()).append(',');
            }
        }
        return key.append(')').toString();
    }
}
