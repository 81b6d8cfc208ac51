package bririria.adapter.coldfusion;

import bririria.adapter.java.ServletAdapter;

import javax.servlet.RequestDispatcher;

/**
 *
 *  Calls a ColdFusion page: service a.b and function f are the page /a/b/f.cfm
 *
 */

public class ColdFusionAdapter extends ServletAdapter
{
    protected RequestDispatcher getDispatcher(String serviceName, String functionName) throws Exception
    {
        return getFileDispatcher("/" + serviceName.replace('.', '/') + "/" + functionName + ".cfm");
    }
}
