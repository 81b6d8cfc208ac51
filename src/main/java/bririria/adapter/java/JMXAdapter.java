/*
 * Exposes operations of MBeans in the platform MBean server as services; the service name is
 * parsed as an ObjectName. An operation is picked by name and parameter count only. The type names
 * in its signature are turned into classes, and each argument is converted to its class with
 * JavaAdapter.convert before server.invoke runs it. Describing a service lists each operation's
 * name with its parameter type names.
 */
package bririria.adapter.java;

import bririria.action.ActionContext;
import bririria.adapter.ServiceAdapter;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 *
 *  Calls an operation of an MBean. The service name is the MBean's ObjectName.
 *
 */

public class JMXAdapter extends ServiceAdapter
{
    /**
     * Class.forName cannot load names such as "int", so loadType matches primitive type names
     * against this table first.
     */
    private static final Class[] PRIMITIVES = { Integer.TYPE, Long.TYPE, Double.TYPE, Float.TYPE, Short.TYPE, Byte.TYPE, Boolean.TYPE, Character.TYPE };

    private MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters) throws Exception
    {
        ObjectName name;
        try
        {
            name = new ObjectName(serviceName);
        }
        catch (Exception e)
        {
            // A name that is not a valid ObjectName means this adapter does not handle the
            // service.
            return false;
        }
        // A null function name is a describe request, so only registration is checked then.
        return server.isRegistered(name) && (functionName == null || findOperation(name, functionName, parameters) != null);
    }

    public Object invokeFunction(ActionContext context, String serviceName, String functionName, List parameters) throws Throwable
    {
        ObjectName name = new ObjectName(serviceName);
        // When operations share a name and argument count, the first one getOperations lists is
        // used.
        MBeanParameterInfo[] signature = findOperation(name, functionName, parameters).getSignature();
        String[] types = new String[signature.length];
        Object[] args = new Object[signature.length];
        for (int i = 0; i < signature.length; i++)
        {
            types[i] = signature[i].getType();
            // An operation parameter typed "int" and an AMF Double 3.0 give the Integer 3.
            args[i] = JavaAdapter.convert(parameters.get(i), loadType(types[i]));
        }
        return server.invoke(name, functionName, args, types);
    }

    public Object describeService(ActionContext context, String serviceName) throws Throwable
    {
        List functions = new ArrayList();
        MBeanOperationInfo[] operations = server.getMBeanInfo(new ObjectName(serviceName)).getOperations();
        for (int i = 0; i < operations.length; i++)
        {
            List arguments = new ArrayList();
            MBeanParameterInfo[] signature = operations[i].getSignature();
            for (int j = 0; j < signature.length; j++)
            {
                arguments.add(signature[j].getType());
            }
            functions.add(JavaAdapter.describeFunction(operations[i].getName(), arguments));
        }
        return functions;
    }

    private MBeanOperationInfo findOperation(ObjectName name, String functionName, List parameters) throws Exception
    {
        MBeanOperationInfo[] operations = server.getMBeanInfo(name).getOperations();
        for (int i = 0; i < operations.length; i++)
        {
            if (operations[i].getName().equals(functionName) && operations[i].getSignature().length == parameters.size())
                return operations[i];
        }
        return null;
    }

    private static Class loadType(String type)
    {
        for (int i = 0; i < PRIMITIVES.length; i++)
        {
            if (PRIMITIVES[i].getName().equals(type))
                return PRIMITIVES[i];
        }
        try
        {
            // The class is loaded without running its static initializers.
            return Class.forName(type, false, Thread.currentThread().getContextClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            // An unknown type becomes Object, which makes convert return the argument unchanged.
            return Object.class;
        }
    }
}
