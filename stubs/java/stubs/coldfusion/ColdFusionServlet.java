package stubs.coldfusion;

import bririria.adapter.java.ServletAdapter;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * STAND-IN for the ColdFusion server, which is not rebuilt here. Mapped to *.cfm, *.cfc and
 * *.asr and named "ColdFusion" for web services, it runs nothing: it answers each call with
 * what it was handed, a map of the target (the included file, or the web service URL), the
 * function and the arguments.
 */
public class ColdFusionServlet extends HttpServlet {

    protected void service(HttpServletRequest request, HttpServletResponse response) {
        Object target = request.getAttribute("javax.servlet.include.servlet_path");
        Map result = new HashMap();
        result.put("target", target != null ? target : request.getAttribute(ServletAdapter.SERVICE_NAME));
        result.put("function", request.getAttribute(ServletAdapter.FUNCTION_NAME));
        result.put("arguments", request.getAttribute(ServletAdapter.PARAMETERS));
        request.setAttribute(ServletAdapter.RESULT, result);
    }
}
