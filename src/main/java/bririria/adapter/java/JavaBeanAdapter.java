/*
 * Narrows JavaAdapter to Serializable classes with a public no-argument constructor. It keeps one
 * instance per HTTP session, stored in a session attribute named after the service, so calls in
 * one session share that object's state.
 */
package bririria.adapter.java;

import bririria.action.ActionContext;

import java.io.Serializable;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 *
 *  Calls a Serializable Java class with a public no-argument constructor on one
 *  instance per HTTP session, kept under the service name
 *
 */

public class JavaBeanAdapter extends JavaAdapter
{
    public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters) throws Exception
    {
        Class c = loadClass(serviceName);
        if (c == null || !Serializable.class.isAssignableFrom(c))
            return false;
        try
        {
            c.getConstructor(new Class[0]);
        }
        catch (NoSuchMethodException e)
        {
            return false;
        }
        // The class and method lookup left to check is JavaAdapter's.
        return super.supportsService(context, serviceName, functionName, parameters);
    }

    protected Object getInstance(ActionContext context, Class c, String serviceName) throws Exception
    {
        // A session is created when the request has none.
        HttpSession session = context.getHttpRequest().getSession(true);
        Object bean = session.getAttribute(serviceName);
        // The first call in a session builds the bean and stores it; later calls reuse it.
        if (bean == null)
        {
            bean = super.getInstance(context, c, serviceName);
            session.setAttribute(serviceName, bean);
        }
        return bean;
    }
}
