/*
 * Maps a service name to a Java class, loaded through the thread's context class loader, and a
 * function name to one of its public methods, chosen by name and argument count. Arguments decoded
 * from AMF are converted to the method's parameter types. A static method is called with no
 * instance; any other method is called on the object getInstance gives, which subclasses override.
 * The static helpers findMethod, invoke and describeMethods are also used by EJBAdapter, while
 * convert and describeFunction serve JMXAdapter, and describeFunction serves SSASAdapter.
 */
package bririria.adapter.java;

import bririria.action.ActionContext;
import bririria.adapter.ServiceAdapter;
import bririria.io.ASObject;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 *
 *  Calls the public methods of a Java class. The service name is the class name.
 *
 */

public class JavaAdapter extends ServiceAdapter
{
    public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters) throws Exception
    {
        Class c = loadClass(serviceName);
        // A null function name is a describe request, so only the class has to exist.
        return c != null && (functionName == null || findMethod(c, functionName, parameters) != null);
    }

    public Object invokeFunction(ActionContext context, String serviceName, String functionName, List parameters) throws Throwable
    {
        Class c = loadClass(serviceName);
        Method method = findMethod(c, functionName, parameters);
        Object target = Modifier.isStatic(method.getModifiers()) ? null : getInstance(context, c, serviceName);
        return invoke(target, method, parameters);
    }

    public Object describeService(ActionContext context, String serviceName) throws Throwable
    {
        return describeMethods(loadClass(serviceName));
    }

    /**
     *  The object a method that is not static is called on: a new one for each call
     */
    protected Object getInstance(ActionContext context, Class c, String serviceName) throws Exception
    {
        // The class needs a public no-argument constructor; otherwise the reflection exception
        // reaches the caller.
        return c.getConstructor(new Class[0]).newInstance(new Object[0]);
    }

    /**
     *  @return the class, or null when there is none of that name
     */
    protected Class loadClass(String className)
    {
        try
        {
            // Static initializers run here, and catching Throwable also turns errors from them
            // into a null result.
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     *  A public method of that name and argument count; one whose parameter types take the
     *  arguments as they are comes first.
     */
    protected static Method findMethod(Class c, String name, List parameters)
    {
        Method found = null;
        Method[] methods = c.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Class[] types = methods[i].getParameterTypes();
            if (!methods[i].getName().equals(name) || types.length != parameters.size())
                continue;
            boolean exact = true;
            for (int j = 0; j < types.length; j++)
            {
                Object p = parameters.get(j);
                // A null argument fits any parameter that is not primitive. Others are checked
                // against the wrapper, so a Double 2.0 fits double or Double but not int.
                exact = exact && (p == null ? !types[j].isPrimitive() : wrap(types[j]).isInstance(p));
            }
            // An exact match returns at once. Otherwise the first method with the right name and
            // count is kept, and convert must adapt its arguments; the order of getMethods decides
            // which one that is.
            if (exact)
                return methods[i];
            if (found == null)
                found = methods[i];
        }
        return found;
    }

    /**
     *  Calls the method with the arguments converted to its parameter types
     */
    protected static Object invoke(Object target, Method method, List parameters) throws Throwable
    {
        Class[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++)
        {
            args[i] = convert(parameters.get(i), types[i]);
        }
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            // The method's own exception is rethrown, not the reflection wrapper.
            throw e.getTargetException();
        }
    }

    /**
     *  Converts an AMF value (Double, Boolean, String, List, ...) to the type a Java method takes
     */
    protected static Object convert(Object value, Class type)
    {
        Class wrapper = wrap(type);
        if (value == null || wrapper.isInstance(value))
            return value;
        if (value instanceof Number)
        {
            Number n = (Number)value;
            // Conversions truncate, so a Double 3.7 becomes the Integer 3.
            if (wrapper == Integer.class) return new Integer(n.intValue());
            if (wrapper == Long.class) return new Long(n.longValue());
            if (wrapper == Double.class) return new Double(n.doubleValue());
            if (wrapper == Float.class) return new Float(n.floatValue());
            if (wrapper == Short.class) return new Short(n.shortValue());
            if (wrapper == Byte.class) return new Byte(n.byteValue());
        }
        if (wrapper == String.class)
            return value.toString();
        // Only text equal to "true", ignoring case, gives true; the number 1.0 gives false.
        if (wrapper == Boolean.class)
            return Boolean.valueOf(value.toString());
        if (wrapper == Character.class && value.toString().length() == 1)
            return new Character(value.toString().charAt(0));
        // A List becomes an array of the parameter's component type, with each element converted
        // the same way, so nested lists fill nested arrays.
        if (type.isArray() && value instanceof List)
        {
            List list = (List)value;
            Object array = Array.newInstance(type.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++)
            {
                Array.set(array, i, convert(list.get(i), type.getComponentType()));
            }
            return array;
        }
        return value;
    }

    private static Class wrap(Class type)
    {
        // Gives the wrapper of a primitive type and leaves other types unchanged: int.class gives
        // Integer.class.
        return MethodType.methodType(type).wrap().returnType();
    }

    /**
     *  The public methods of a class, each as an object with its name and argument types
     */
    protected static List describeMethods(Class c)
    {
        List functions = new ArrayList();
        Method[] methods = c.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            List arguments = new ArrayList();
            Class[] types = methods[i].getParameterTypes();
            for (int j = 0; j < types.length; j++)
            {
                // Class names as getName gives them, such as "int" or "java.lang.String".
                arguments.add(types[j].getName());
            }
            functions.add(describeFunction(methods[i].getName(), arguments));
        }
        return functions;
    }

    /**
     * The shape every adapter here uses to describe one function: an ASObject keyed "name" and
     * "arguments".
     */
    public static ASObject describeFunction(String name, List argumentTypes)
    {
        ASObject function = new ASObject();
        function.put("name", name);
        function.put("arguments", argumentTypes);
        return function;
    }
}
