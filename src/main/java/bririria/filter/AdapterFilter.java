package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.adapter.NoSuchServiceException;
import bririria.adapter.ServiceAdapter;
import bririria.adapter.coldfusion.CFCAdapter;
import bririria.adapter.coldfusion.CFSSASAdapter;
import bririria.adapter.coldfusion.CFWSAdapter;
import bririria.adapter.coldfusion.ColdFusionAdapter;
import bririria.adapter.java.EJBAdapter;
import bririria.adapter.java.JMXAdapter;
import bririria.adapter.java.JavaAdapter;
import bririria.adapter.java.JavaBeanAdapter;
import bririria.adapter.java.SSASAdapter;
import bririria.adapter.java.ServletAdapter;
import bririria.adapter.resultset.PageableResultSetAdapter;
import bririria.io.ASObject;
import bririria.io.ErrorObject;
import bririria.sql.PageableResultSet;
import bririria.util.RB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;

/**
 *
 * Select an adapter for service invocation and invoke it
 *
 */

public class AdapterFilter extends GatewayFilter
{
	private ServletConfig servletConfig = null;

    private static final long serialVersionUID = 7715532626694460687L;
    /**
     *  An array of all service adapters. We use a linear
     *  search mechanism to locate an adapter for the
     *  service. Every adapter is asked if it supports
     *  the invoked service.
     */
    private List serviceAdapters;
    /**
     *  A cache of service names and service adapters.
     *
     *  The cache stores already selected adapters.
     */
    private Map serviceCache = Collections.synchronizedMap(new HashMap());

    public AdapterFilter(Gateway g, ServletConfig servletConfig)
    {
        super(g);
        createAdapters(servletConfig);
    }

    private void createAdapters(ServletConfig servletConfig)
    {
    	this.servletConfig = servletConfig;
    	boolean javaAllowed = true;
    	String level = servletConfig.getInitParameter("DISABLE_JAVA_ADAPTERS");
    	if (level == null)
    		level = servletConfig.getServletContext().getInitParameter("DISABLE_JAVA_ADAPTERS");
    	if ( level != null && level.trim().toLowerCase().equals("true") )
    	{
    		javaAllowed = false;
    	}
    	
        serviceAdapters = new ArrayList();
        
        // All platforms
        serviceAdapters.add(new PageableResultSetAdapter());
        
        // ColdFusion adapters
        if ( gateway.getServerPlatform().equals("ColdFusion") || gateway.getServerPlatform().equals("ColdFusion on J2EE"))
        {
            serviceAdapters.add(new ColdFusionAdapter());
            serviceAdapters.add(new CFCAdapter());
            serviceAdapters.add(new CFSSASAdapter());
        }

        // Java adapters are not supported on CF.
        // They are added for ColdFusion on J2EE.
        if ( !gateway.getServerPlatform().equals("ColdFusion") )
        {
        	if ( javaAllowed )
        		serviceAdapters.add(new JavaBeanAdapter());
            if ( javaAllowed )
            	serviceAdapters.add(new JavaAdapter());
            
            //  Add Enterprise JavaBeans adapter if the EJB classes are available.
            if (!gateway.getServerPlatform().equals("iPlanet"))
            {
	            try
	            {
	                if ( javaAllowed )
	                {
		                Class.forName("javax.ejb.EJBHome");
		                serviceAdapters.add(new EJBAdapter());
	                }
	            }
	            catch(Throwable e)
	            {
	            }
	            
	            if ( gateway.getServerPlatform().equals("JRun") )
	            {
	            	serviceAdapters.add(new JMXAdapter());
	            	serviceAdapters.add(new SSASAdapter());
	            }
            }
            
	        // Servlet adapter is added last so that it has lowest priority.
	        serviceAdapters.add(new ServletAdapter());
        }

        // ColdFusion web services adapter is added last as a special case.
        if ( gateway.getServerPlatform().equals("ColdFusion") || gateway.getServerPlatform().equals("ColdFusion on J2EE"))
        {
            serviceAdapters.add(new CFWSAdapter());
        }
        
        Iterator iter = serviceAdapters.iterator();
        while (iter.hasNext())
        {
            ServiceAdapter adapter = (ServiceAdapter)iter.next();
            adapter.setGateway(gateway);
        }
    }

    /**
     *
     *  Handle a service invocation from a Flash client.
     *
     *  @param context The action context. The request message is already set in the context.
     *  @return The action context with the response message body set.
     *  @throws Throwable if setting up the error result fails
     *
     */

    public ActionContext invoke(ActionContext context) throws Throwable
    {
        MessageBody requestMessageBody = context.getRequestMessageBody();
        Object result = null;
        String replyMethodName = "/onStatus";

        // split target into service + "." + function
        String targetURI = requestMessageBody.getTargetURI();
        int dotIndex = targetURI.lastIndexOf(".");
        String serviceName = targetURI.substring(0, dotIndex);
        String functionName = null;
        if (targetURI.length() > dotIndex) functionName = targetURI.substring(dotIndex + 1);

        // add HTTP specific parameters to the body of the message if body is an ASObject
        Object messageData = requestMessageBody.getData();
        if (messageData instanceof List && ((List)messageData).size() != 0) {
            Object o = ((List)messageData).get(0);
            if (o instanceof ASObject) {
                final ASObject as = (ASObject)o;
                if (as != null) {
                    as.put("remoteAddress", context.getHttpRequest().getRemoteAddr()); 
                    as.put("remoteHost", context.getHttpRequest().getRemoteHost()); 
                    as.put("remoteUser", context.getHttpRequest().getRemoteUser()); 
                    as.put("servletRequest", context.getHttpRequest()); 
                    as.put("servletContext", servletConfig.getServletContext()); 
                }
            }
        }

        List parameters = null;
        if(messageData == null)
        {
        	parameters = new ArrayList();
        }
        else if(!(messageData instanceof List))
        {
        	parameters = new ArrayList();
        	parameters.add(messageData);
        }
        else
        {
        	parameters = (List)requestMessageBody.getData();
        }
        
        try
        {
            ServiceAdapter adapter = null;

            // If this is a describe request, locate adapter based on the service name
            if (isDescribeRequest(context))
            {
                adapter = locateAdapter(context, serviceName, null, null);
            }
            else
            {
                adapter = locateAdapter(context, serviceName, functionName, parameters);
            }

            if (adapter == null)
            {
                throw new NoSuchServiceException(RB.getString(AdapterFilter.class, "AdapterFilter.noSuchService", serviceName));
            }
            else
            {
                context.setAdapterName(adapter.getName());
            }

            if (isDescribeRequest(context))
            {
                result = adapter.describeService(context, serviceName);
            }
            else
            {
                result = adapter.invokeFunction(context, serviceName, functionName, parameters);
                if (result instanceof PageableResultSet && ((PageableResultSet)result).getID() != null)
                {
                    // kept for the client's getRecords calls
                    context.getHttpRequest().getSession(true).setAttribute(((PageableResultSet)result).getID(), result);
                }
            }
            replyMethodName = "/onResult";
        }
        catch (Throwable serviceException)
        {
            result = new ErrorObject(RB.getString(ErrorFilter.class, "AdapterFilter.serviceException", serviceException.getMessage()), serviceException);
            context.setStatus(1);
        }
        finally
        {
            // The response is sent back for both results and errors
            MessageBody responseBody = context.getResponseMessageBody();
            responseBody.setReplyMethod(replyMethodName);
            responseBody.setData(result);
        }

        return context;
    }

    /**
     *  Find an adapter for the invoked service
     *
     *  @param serviceName Name of the service
     *  @param functionName Name of the function (can be null)
     *  @return The ServiceAdapter that will handle the invocation.
     */
    private ServiceAdapter locateAdapter(ActionContext context, String serviceName, String functionName, List parameters) throws Exception
    {
        ServiceAdapter adapter = null;

        // try to find a cached service adapter for the service
        String cacheKey = ServiceAdapter.createInvocationKey(serviceName, functionName, parameters);
        if (serviceCache.containsKey(cacheKey))
        {
            adapter = (ServiceAdapter)serviceCache.get(cacheKey);
        }

        // we don't have a cache for the service adapter, find an adapter
        // by asking each of the adapters
        if (adapter == null)
        {
            Iterator iter = serviceAdapters.iterator();
            while (iter.hasNext())
            {
                ServiceAdapter nextAdapter = (ServiceAdapter)iter.next();
                if (nextAdapter.supportsService(context, serviceName, functionName, parameters))
                {
                    adapter = nextAdapter;
                    serviceCache.put(cacheKey, adapter);
                    break;
                }
            }
        }

        return adapter;
    }

    /**
     *  Returns true if the current message contains
     *  a top level header "DescribeService"
     *
     */
    private boolean isDescribeRequest(ActionContext context)
    {
        boolean isDescribe = false;

        Iterator iter = context.getRequestMessage().getHeaders().iterator();
        while (iter.hasNext())
        {
            MessageHeader header = (MessageHeader)iter.next();
            if (header.getName().equals("DescribeService"))
            {
                isDescribe = true;
                break;
            }
        }

        return isDescribe;
    }
}
