/*
 * Authenticates a request from the first "Credentials" header by passing its userid and password
 * to a login command built once in the constructor, then runs the rest of the filter chain. After
 * the chain returns, it asks the servlet response to encode the full request URL. If the container
 * adds a ";jsessionid" suffix the original URL lacks, it adds an "AppendToGatewayUrl" response
 * header carrying that suffix. Both the login error handling and the URL check apply to every
 * platform except exactly "ColdFusion".
 */
package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.MessageHeader;
import bririria.security.LoginCommand;
import bririria.util.RB;

import java.util.Iterator;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class SecurityFilter extends GatewayFilter
{
   /**
     *  Cached login command
     */
    private LoginCommand loginCommand;

    public SecurityFilter(Gateway g)
    {
        super(g);
        // Reads the gateway's server platform, so it runs after the superclass constructor.
        initLoginCommand();
    }

    public ActionContext invoke(ActionContext context) throws Throwable
    {
        String serverPlatform = gateway.getServerPlatform();
        
        Iterator iter = context.getRequestMessage().getHeaders().iterator();
        while (iter.hasNext())
        {
            MessageHeader header = (MessageHeader)iter.next();

            if (!header.getName().equals("Credentials")) continue;

            // Header data must be a Map. A missing userid or password key throws from toString
            // outside the try, so it propagates unmapped.
            Map loginInfo = (Map)header.getData();
            String username = loginInfo.get("userid").toString();
            String password = loginInfo.get("password").toString();

            try
            {
                localAuthentication(username, password, context.getServlet(), context.getHttpRequest(), context.getHttpResponse());
            }
            catch(Exception se)
            {
                // True for every platform except exactly "ColdFusion"; on that platform a login
                // failure is ignored and processing continues.
                if (!serverPlatform.equals("ColdFusion") || serverPlatform.equals("ColdFusion on J2EE"))
                {
                    if (se instanceof InstanceNotFoundException)
                        throw new Exception(RB.getString(this, "SecurityFilter.noSecurityManagerFound"));
                    else if (se instanceof NullPointerException)
                        throw new Exception(RB.getString(this, "SecurityFilter.noSecurityOnPlatform"));
                    else
                        throw new Exception(RB.getString(this, "SecurityFilter.authFailed", username));
                }
            }
            
            // Only the first Credentials header is processed.
            break;
        }
        
        // Continue with other filters
        context = next.invoke(context);
        
        if (!serverPlatform.equals("ColdFusion") || serverPlatform.equals("ColdFusion on J2EE"))
        {
            // Any Throwable in this block is discarded, so failing to detect the session suffix
            // never fails a request the chain already answered.
            try
            {
                // Find out whether the container adds a session id to the URL
                HttpServletRequest request = context.getHttpRequest();
                HttpServletResponse response = context.getHttpResponse();
                StringBuffer reqURL = HttpUtils.getRequestURL(request);
                
                if (reqURL != null)
                {
                	if (request.getQueryString() != null)
                		reqURL.append("?").append(request.getQueryString());
                	
                	String oldFullURL = reqURL.toString().trim();
                	String encFullURL = response.encodeURL(oldFullURL).trim();
                	String sessionSuffix = null;
                	// The search ignores case, but the suffix keeps its original case. For
                	// example, "gateway" encoded to "gateway;jsessionid=abc" gives sessionSuffix
                	// ";jsessionid=abc". A match at index 0 is ignored.
                	int pos = encFullURL.toLowerCase().indexOf(";jsessionid");
                	if (pos > 0)
                		sessionSuffix = encFullURL.substring(pos);
                	                    
                    if (sessionSuffix != null)
                    {
                    	// only if the original URL does not carry the session id yet
                    	if (oldFullURL.indexOf(sessionSuffix) < 0)
                    	{
		                    // Tell the client to append the session id to the gateway URL
		                    context.getResponseMessage().addHeader(new MessageHeader("AppendToGatewayUrl", false, sessionSuffix));
                    	}
                    }
                }
            }
            catch(Throwable t)
            {
                // Ignore
            }
        }
        
        return context;
    }

    /**
     *  Use the server extension to authenticate the login request
     */
    private void localAuthentication(String username, String password, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
        this.loginCommand.localAuthentication(username, password, servlet, req, resp);
    }

    /**
     *  Init the login command for the current platform.
     */
    private void initLoginCommand()
    {
        String serverPlatform = gateway.getServerPlatform();

        try
        {
            if (serverPlatform.equals("JRun") || serverPlatform.equals("ColdFusion") || serverPlatform.equals("ColdFusion on J2EE"))
            {
                // Loaded by name through reflection. Any exception from loading or instantiating
                // is swallowed, leaving loginCommand null.
                Class jr = Class.forName("bririria.security.JRunLoginCommand");
                this.loginCommand = (LoginCommand)jr.newInstance();
            }
            else
            {
                this.loginCommand = null;
            }
        }
        catch(Exception ex)
        {
        }
    }
}
