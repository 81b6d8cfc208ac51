package bririria.adapter.java;

import bririria.action.ActionContext;

import java.util.List;

import javax.ejb.EJBHome;
import javax.naming.InitialContext;

/**
 *
 *  Calls an Enterprise JavaBean. The service name is the JNDI name of its home;
 *  the function is called on the bean that the home's create() gives.
 *
 */

public class EJBAdapter extends JavaAdapter
{
    public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters) throws Exception
    {
        try
        {
            return new InitialContext().lookup(serviceName) instanceof EJBHome;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public Object invokeFunction(ActionContext context, String serviceName, String functionName, List parameters) throws Throwable
    {
        Object bean = create(serviceName);
        return invoke(bean, findMethod(bean.getClass(), functionName, parameters), parameters);
    }

    public Object describeService(ActionContext context, String serviceName) throws Throwable
    {
        return describeMethods(create(serviceName).getClass());
    }

    private Object create(String serviceName) throws Throwable
    {
        Object home = new InitialContext().lookup(serviceName);
        return invoke(home, home.getClass().getMethod("create", new Class[0]), new java.util.ArrayList());
    }
}
