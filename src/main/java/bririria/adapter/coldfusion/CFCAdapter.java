package bririria.adapter.coldfusion;

import bririria.adapter.java.ServletAdapter;

import javax.servlet.RequestDispatcher;

/**
 *
 *  Calls a method of a ColdFusion component: service a.b is the component /a/b.cfc
 *
 */

public class CFCAdapter extends ServletAdapter
{
    protected RequestDispatcher getDispatcher(String serviceName, String functionName) throws Exception
    {
        return getFileDispatcher("/" + serviceName.replace('.', '/') + ".cfc");
    }
}
