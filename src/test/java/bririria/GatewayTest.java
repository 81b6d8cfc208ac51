/*
 * End-to-end tests that send AMF0 requests to running gateways through GatewayClient. Four servers
 * are started once and shared: a plain one, a JRun one, a ColdFusion on J2EE one, and one with
 * Java adapters disabled. result and status first assert that a body's target ends in /onResult or
 * /onStatus, then return its data or its fault description. AMF0 has a single number type, so
 * expected numbers are written as doubles such as 7.0.
 */
package bririria;

import static bririria.GatewayClient.*;
import static org.junit.Assert.*;

import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.io.ASObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** The jobs of the gateway, each through a running Gateway. */
public class GatewayTest {
    /**
     * These base URLs are filled once by startGateways; no test stops the servers.
     */
    static String plain, jrun, coldFusion, javaDisabled;

    @BeforeClass
    public static void startGateways() throws Exception {
        plain = start(null, null);
        jrun = start("JRun", null);
        coldFusion = start("ColdFusion on J2EE", null);
        javaDisabled = start(null, "true");
    }

    static Object result(MessageBody body) {
        // The data is passed as the assertion message, so a failed call shows its fault in the
        // test report.
        assertEquals(String.valueOf(body.getData()), "/onResult", body.getTargetURI().substring(body.getTargetURI().lastIndexOf('/')));
        return body.getData();
    }

    static String status(MessageBody body) {
        assertTrue(body.getTargetURI().endsWith("/onStatus"));
        // Returns the description entry that ErrorObject puts into the fault.
        return (String) ((Map) body.getData()).get("description");
    }

    @Test
    public void getOrEmptyPostAnswersNotAMF() throws Exception {
        // A GET carries no AMF body, so the gateway answers with text saying the request is not an
        // AMF message.
        HttpURLConnection c = (HttpURLConnection) new URL(plain).openConnection();
        InputStream in = c.getInputStream();
        assertTrue(new String(in.readAllBytes(), "UTF-8").contains("not one"));
        HttpURLConnection empty = (HttpURLConnection) new URL(plain).openConnection();
        empty.setDoOutput(true);
        // Closing the output stream at once sends a POST with an empty body, which must get the
        // same answer.
        empty.getOutputStream().close();
        assertTrue(new String(empty.getInputStream().readAllBytes(), "UTF-8").contains("not one"));
    }

    @Test
    public void unknownServiceAnswersOnStatusAndOtherBodiesStillRun() throws Exception {
        // The first body fails and the second still runs, because ErrorFilter handles each body
        // separately.
        ActionMessage reply = call(plain, request(new String[] { "no.such.Service.f", "java.lang.Math.max" },
                new Object[][] { {}, { 3.0, 7.0 } }));
        assertEquals("/1/onStatus", body(reply, 0).getTargetURI());
        assertTrue(status(body(reply, 0)).contains("No service named no.such.Service"));
        assertNotNull(((Map) body(reply, 0).getData()).get("details"));
        assertEquals(7.0, result(body(reply, 1)));
    }

    @Test
    public void serviceExceptionAnswersOnStatus() throws Exception {
        assertTrue(status(call(plain, "java.lang.Integer.parseInt", new Object[] { "x" })).contains("For input string"));
    }

    @Test
    public void javaClassStaticMethodWithConvertedArguments() throws Exception {
        assertEquals(7.0, result(call(plain, "java.lang.Math.max", new Object[] { 3.0, 7.0 })));
        // The target is an instance made with the no-argument constructor, an empty string, so
        // concat("b") yields "b".
        assertEquals("b", result(call(plain, "java.lang.String.concat", new Object[] { "b" })));
    }

    @Test
    public void beanKeepsStateInSessionReachedThroughAppendedUrl() throws Exception {
        ActionMessage first = call(plain, request(new String[] { "java.util.ArrayList.add" }, new Object[][] { { "a" } }));
        MessageHeader append = header(first, "AppendToGatewayUrl");
        // The first call opens a session and sends this header. HttpURLConnection keeps no cookies
        // here, so appending ;jsessionid to the URL is what reaches the same session again.
        assertTrue(((String) append.getData()).startsWith(";jsessionid="));
        String session = plain + append.getData();
        ActionMessage second = call(session, request(new String[] { "java.util.ArrayList.add" }, new Object[][] { { "b" } }));
        // No header is sent once the request already belongs to a session.
        assertNull(header(second, "AppendToGatewayUrl"));
        assertEquals(2.0, result(call(session, "java.util.ArrayList.size", new Object[0])));
        // The plain URL starts a fresh session with a new, empty list.
        assertEquals(0.0, result(call(plain, "java.util.ArrayList.size", new Object[0])));
    }

    @Test
    public void servletOfTheWebAppGetsTheCall() throws Exception {
        Map answer = (Map) result(call(plain, "ColdFusion.add", new Object[] { 2.0, 3.0 }));
        assertEquals("add", answer.get("function"));
        assertEquals(Arrays.asList(2.0, 3.0), answer.get("arguments"));
    }

    @Test
    public void ejbFromTheStandInContainer() throws Exception {
        assertEquals(5.0, result(call(plain, "ejb/Counter.addAndGet", new Object[] { 5.0 })));
        assertTrue(status(call(plain, "ejb/Unbound.addAndGet", new Object[] { 5.0 })).contains("No service named"));
    }

    @Test
    public void describeServiceListsFunctions() throws Exception {
        ActionMessage request = request(new String[] { "java.lang.Math.max" }, new Object[][] { {} });
        // The DescribeService header makes the reply a list of functions instead of a call result.
        request.addHeader(new MessageHeader("DescribeService", false, null));
        List functions = (List) result(body(call(plain, request), 0));
        boolean found = false;
        for (int i = 0; i < functions.size(); i++) {
            Map f = (Map) functions.get(i);
            // Math.max has several overloads, so the loop looks for the double, double one.
            found |= f.get("name").equals("max") && f.get("arguments").equals(Arrays.asList("double", "double"));
        }
        assertTrue(found);
    }

    @Test
    public void credentialsOnPlainPlatformAreNotSupported() throws Exception {
        ActionMessage request = request(new String[] { "java.lang.Math.abs" }, new Object[][] { { -1.0 } });
        request.addHeader(new MessageHeader("Credentials", false, credentials("alice", "wonderland")));
        assertTrue(status(body(call(plain, request), 0)).contains("not supported on this platform"));
    }

    static ASObject credentials(String user, String password) {
        ASObject c = new ASObject();
        c.put("userid", user);
        c.put("password", password);
        return c;
    }

    @Test
    public void loginOnJRunReachesServiceAsRemoteUser() throws Exception {
        // The service answers the remoteUser entry of its map argument, and the test expects alice
        // there after the login.
        ActionMessage request = request(new String[] { "bririria.Services.remoteUser" }, new Object[][] { { new ASObject() } });
        request.addHeader(new MessageHeader("Credentials", false, credentials("alice", "wonderland")));
        assertEquals("alice", result(body(call(jrun, request), 0)));
        // Replacing header 0 sends the same request with a wrong password, which must fail.
        request.getHeaders().set(0, new MessageHeader("Credentials", false, credentials("alice", "wrong")));
        assertTrue(status(body(call(jrun, request), 0)).contains("Authentication failed for user alice"));
    }

    @Test
    public void mbeanOperationsOnJRun() throws Exception {
        String logging = "java.util.logging:type=Logging";
        // Both bodies run in order within one request, so the getLoggerLevel call in body 2 sees
        // the level set by body 1.
        ActionMessage reply = call(jrun, request(new String[] { logging + ".setLoggerLevel", logging + ".getLoggerLevel" },
                new Object[][] { { "global", "FINE" }, { "global" } }));
        assertEquals("FINE", result(body(reply, 1)));
    }

    @Test
    public void serverSideActionScriptOnJRun() throws Exception {
        assertEquals(5.0, result(call(jrun, "calc.add", new Object[] { 2.0, 3.0 })));
        Map pair = (Map) result(call(jrun, "calc.pair", new Object[] { "x", 1.0 }));
        assertEquals("x", pair.get("first"));
        assertEquals(Arrays.asList("x", 1.0), pair.get("both"));
    }

    @Test
    public void coldFusionTargetsReachTheServer() throws Exception {
        Object[] args = { 2.0 };
        // cf.calc.add is expected to reach the page /cf/calc/add.cfm, while cf.calc.sub reaches
        // the component /cf/calc.cfc.
        assertEquals("/cf/calc/add.cfm", ((Map) result(call(coldFusion, "cf.calc.add", args))).get("target"));
        assertEquals("/cf/calc.cfc", ((Map) result(call(coldFusion, "cf.calc.sub", args))).get("target"));
        Map script = (Map) result(call(coldFusion, "calc.add", args));
        assertEquals("/calc.asr", script.get("target"));
        assertEquals(Arrays.asList(2.0), script.get("arguments"));
        // For a URL target, the part before the last dot is the web service and the rest is the
        // function.
        Map ws = (Map) result(call(coldFusion, "http://localhost/ws/Calc.add", args));
        assertEquals("http://localhost/ws/Calc", ws.get("target"));
        assertEquals("add", ws.get("function"));
        assertTrue(status(call(coldFusion, "cf.none.add", args)).contains("No service named"));
        // Java services still answer on the ColdFusion platform.
        assertEquals(7.0, result(call(coldFusion, "java.lang.Math.max", new Object[] { 3.0, 7.0 })));
    }

    @Test
    public void pagedResultSetIsSentAndItsPagesFollow() throws Exception {
        ActionMessage first = call(plain, request(new String[] { "bririria.Services.fivePagedByTwo" }, new Object[][] { {} }));
        Map info = (Map) ((Map) result(body(first, 0))).get("serverInfo");
        // Five rows are counted in total, but only the first two are sent in the first reply.
        assertEquals(5.0, info.get("totalCount"));
        assertEquals(Arrays.asList(Arrays.asList(1.0), Arrays.asList(2.0)), info.get("initialData"));
        assertEquals(Arrays.asList("X"), info.get("columnNames"));
        String session = plain + header(first, "AppendToGatewayUrl").getData();
        // The stored set lives in the session, so later pages must use the session URL. Start 3
        // with count 2 gives rows 3 and 4.
        Map page = (Map) result(call(session, "PageableResultSet.getRecords", new Object[] { info.get("id"), 3.0, 2.0 }));
        assertEquals(Arrays.asList(Arrays.asList(3.0), Arrays.asList(4.0)), page.get("Page"));
        // An ID with no matching session attribute makes the adapter throw, which becomes an
        // /onStatus reply.
        assertTrue(status(call(session, "PageableResultSet.getRecords", new Object[] { "unknown", 3.0, 2.0 })).contains("No record set"));
        // A plain ResultSet cannot be paged, so all three rows arrive in the initial data.
        Map all = (Map) ((Map) result(call(plain, "bririria.Services.rows", new Object[] { 3.0 }))).get("serverInfo");
        assertEquals(Arrays.asList(Arrays.asList(1.0), Arrays.asList(2.0), Arrays.asList(3.0)), all.get("initialData"));
    }

    @Test
    public void amfValuesReachTheServiceAndComeBack() throws Exception {
        ASObject typed = new ASObject();
        typed.setType("Point");
        typed.put("x", 1.0);
        Map map = new java.util.HashMap();
        map.put("Key", Arrays.asList("v", Arrays.asList(2.0)));
        // Each é€ pair is 5 encoded bytes, so 30000 pairs make 150000 bytes, past the 65535 limit,
        // which exercises the long-string type.
        String longString = "\u00e9\u20ac".repeat(30000);
        Date date = new Date(1234567890123L);
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        xml.appendChild(xml.createElement("a")).setTextContent("t");
        List values = Arrays.asList(1.5, true, "s", longString, null, typed, map, date, xml);
        List back = (List) result(call(plain, "java.util.Arrays.asList", new Object[] { values }));
        // The first eight values are compared with equals. The DOM document at index 8 is checked
        // by its text content.
        assertEquals(values.subList(0, 8), back.subList(0, 8));
        assertEquals("Point", ((ASObject) back.get(5)).getType());
        // Looking up "KEY" finds the entry put as "Key", so the map comes back with
        // case-insensitive keys.
        assertEquals(map.get("Key"), ((Map) back.get(6)).get("KEY"));
        assertEquals("t", ((Document) back.get(8)).getDocumentElement().getTextContent());
    }

    @Test
    public void disabledJavaAdaptersLeaveJavaServicesOut() throws Exception {
        // With Java adapters disabled, a Java class target finds no service at all.
        assertTrue(status(call(javaDisabled, "java.lang.Math.max", new Object[] { 3.0, 7.0 })).contains("No service named"));
    }
}
