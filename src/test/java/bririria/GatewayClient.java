/*
 * Test helper that starts a Gateway servlet in an embedded Jetty and speaks AMF0 to it over HTTP.
 * start configures the platform and the Java-adapter switch, maps a ColdFusion stub servlet to
 * cfm, cfc and asr paths, and installs basic-auth login from a properties realm. request builds
 * one body per target, and call writes it with MessageSerializer and reads the reply with
 * MessageDeserializer. body and header pick parts out of a reply.
 */
package bririria;

import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.io.MessageDeserializer;
import bririria.io.MessageSerializer;
import stubs.coldfusion.ColdFusionServlet;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** Runs the Gateway in an embedded Jetty, as the README's runs set it up, and speaks AMF0 to it. */
public class GatewayClient {
    /** Starts a gateway; platform and disableJava may be null. Returns the gateway's URL. */
    public static String start(String platform, String disableJava) throws Exception {
        // Port 0 lets the system pick a free port, so several gateways can run side by side; the
        // real port is read back in the URL returned at the end.
        Server server = new Server(0);
        // The SESSIONS option turns on HTTP sessions, which the session-state and paging tests
        // rely on.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setResourceBase("stubs/webapp");
        ServletHolder gateway = context.addServlet(Gateway.class, "/gateway");
        // SERVER_PLATFORM is set on the servlet, while DISABLE_JAVA_ADAPTERS is set on the whole
        // context.
        if (platform != null) gateway.setInitParameter("SERVER_PLATFORM", platform);
        if (disableJava != null) context.setInitParameter("DISABLE_JAVA_ADAPTERS", disableJava);
        ServletHolder coldFusion = new ServletHolder("ColdFusion", ColdFusionServlet.class);
        context.getServletHandler().addServletWithMapping(coldFusion, "*.cfm");
        context.getServletHandler().addServletWithMapping(coldFusion, "*.cfc");
        context.getServletHandler().addServletWithMapping(coldFusion, "*.asr");
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        // Users and passwords come from this realm file, so a login made on the JRun platform is
        // checked against it.
        security.setLoginService(new HashLoginService("bririria", "stubs/jrun/realm.properties"));
        security.setAuthenticator(new BasicAuthenticator());
        context.setSecurityHandler(security);
        server.setHandler(context);
        server.start();
        return "http://localhost:" + server.getURI().getPort() + "/gateway";
    }

    /** A request of one body per target, each with the arguments given for it. */
    public static ActionMessage request(String[] targets, Object[][] args) {
        ActionMessage m = new ActionMessage();
        for (int i = 0; i < targets.length; i++)
            m.addBody(new MessageBody(targets[i], "/" + (i + 1), Arrays.asList(args[i])));
        return m;
    }

    public static ActionMessage call(String url, ActionMessage request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With output enabled, HttpURLConnection sends the message as a POST body.
        c.setDoOutput(true);
        MessageSerializer out = new MessageSerializer();
        out.setOutputStream(c.getOutputStream());
        out.writeMessage(request);
        MessageDeserializer in = new MessageDeserializer();
        in.setInputStream(c.getInputStream());
        return in.readMessage();
    }

    /** Calls one function and answers the reply's body. */
    public static MessageBody call(String url, String target, Object[] args) throws Exception {
        return body(call(url, request(new String[] { target }, new Object[][] { args })), 0);
    }

    public static MessageBody body(ActionMessage reply, int i) {
        return (MessageBody) reply.getBodies().get(i);
    }

    public static MessageHeader header(ActionMessage m, String name) {
        // Returns the first header with the given name, or null if there is none.
        for (int i = 0; i < m.getHeaders().size(); i++)
            if (((MessageHeader) m.getHeaders().get(i)).getName().equals(name)) return (MessageHeader) m.getHeaders().get(i);
        return null;
    }
}
