/*
 * Runs server-side scripts with the Rhino engine. The service name a.b maps to the web app
 * resource /a/b.asr, which is read as UTF-8 and evaluated in a fresh standard scope for each
 * support check, call or describe. A call looks up the named function in that scope and passes the
 * AMF arguments as script values. It then turns the result back into Java lists, maps and plain
 * values. Each public method enters a Rhino Context for the current thread and exits it in
 * finally.
 */
package bririria.adapter.java;

import bririria.action.ActionContext;
import bririria.adapter.ServiceAdapter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 *
 *  Calls a function of a server-side ActionScript file: service a.b is the file /a/b.asr of the web app
 *
 */

public class SSASAdapter extends ServiceAdapter
{
    public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters) throws Exception
    {
        Context cx = Context.enter();
        try
        {
            Scriptable scope = load(cx, serviceName);
            // With a null function name only the script's presence matters; otherwise the name
            // must hold a callable function.
            return scope != null && (functionName == null || scope.get(functionName, scope) instanceof Function);
        }
        finally
        {
            Context.exit();
        }
    }

    public Object invokeFunction(ActionContext context, String serviceName, String functionName, List parameters) throws Throwable
    {
        Context cx = Context.enter();
        try
        {
            // The script is evaluated afresh for every call, so top-level variables do not keep
            // values between calls.
            Scriptable scope = load(cx, serviceName);
            Object[] args = new Object[parameters.size()];
            for (int i = 0; i < args.length; i++)
            {
                // Each Java argument is turned into a script value bound to this scope.
                args[i] = Context.javaToJS(parameters.get(i), scope);
            }
            Function function = (Function)scope.get(functionName, scope);
            // The function is called with the scope as both its parent scope and its this object.
            return toJava(function.call(cx, scope, scope, args));
        }
        finally
        {
            Context.exit();
        }
    }

    /**
     *  The functions the script defines, with as many arguments as each declares
     */
    public Object describeService(ActionContext context, String serviceName) throws Throwable
    {
        Context cx = Context.enter();
        try
        {
            List functions = new ArrayList();
            Scriptable scope = load(cx, serviceName);
            Object[] ids = scope.getIds();
            for (int i = 0; i < ids.length; i++)
            {
                Object value = scope.get(ids[i].toString(), scope);
                // Only BaseFunction values expose an arity. Each declared parameter is listed as
                // "Object", so function f(a, b) gives ["Object", "Object"].
                if (value instanceof BaseFunction)
                {
                    List arguments = new ArrayList();
                    for (int j = 0; j < ((BaseFunction)value).getArity(); j++)
                    {
                        arguments.add("Object");
                    }
                    functions.add(JavaAdapter.describeFunction(ids[i].toString(), arguments));
                }
            }
            return functions;
        }
        finally
        {
            Context.exit();
        }
    }

    /**
     *  Runs the script in a new scope
     *
     *  @return the scope, or null when there is no such script
     */
    private Scriptable load(Context cx, String serviceName) throws Exception
    {
        String path = "/" + serviceName.replace('.', '/') + ".asr";
        InputStream in = gateway.getServletContext().getResourceAsStream(path);
        if (in == null)
            return null;
        // A new top-level scope keeps each evaluation's globals apart from other scripts and
        // earlier runs.
        Scriptable scope = cx.initStandardObjects();
        try
        {
            // Errors report the resource path and count lines from 1.
            cx.evaluateReader(scope, new InputStreamReader(in, "UTF-8"), path, 1, null);
        }
        finally
        {
            // The stream is closed even when evaluation throws.
            in.close();
        }
        return scope;
    }

    /**
     *  Script values as Java values: objects to maps, arrays to lists
     */
    private static Object toJava(Object value)
    {
        // Java objects wrapped for the script come back as the original objects. This check comes
        // before the Scriptable one below, which wrapped objects would also match.
        if (value instanceof Wrapper)
            return ((Wrapper)value).unwrap();
        // An undefined result becomes null.
        if (value instanceof Undefined)
            return null;
        // Arrays are checked before the general Scriptable case so they become ordered lists, not
        // maps.
        if (value instanceof NativeArray)
        {
            NativeArray array = (NativeArray)value;
            List list = new ArrayList();
            for (int i = 0; i < array.getLength(); i++)
            {
                list.add(toJava(array.get(i, array)));
            }
            return list;
        }
        if (value instanceof Scriptable)
        {
            Scriptable object = (Scriptable)value;
            Map map = new HashMap();
            Object[] ids = object.getIds();
            for (int i = 0; i < ids.length; i++)
            {
                // Numeric ids have to be read with the index form of get; string ids with the name
                // form. The map keys are strings either way.
                Object v = ids[i] instanceof Integer ? object.get(((Integer)ids[i]).intValue(), object) : object.get(ids[i].toString(), object);
                map.put(ids[i].toString(), toJava(v));
            }
            return map;
        }
        // Script strings that are not java.lang.String become plain Java strings.
        if (value instanceof CharSequence)
            return value.toString();
        return value;
    }
}
