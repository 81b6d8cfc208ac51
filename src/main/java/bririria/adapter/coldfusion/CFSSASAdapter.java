package bririria.adapter.coldfusion;

import bririria.adapter.java.ServletAdapter;

import javax.servlet.RequestDispatcher;

/**
 *
 *  Calls a function of server-side ActionScript run by ColdFusion: service a.b is the script /a/b.asr
 *
 */

public class CFSSASAdapter extends ServletAdapter
{
    protected RequestDispatcher getDispatcher(String serviceName, String functionName) throws Exception
    {
        return getFileDispatcher("/" + serviceName.replace('.', '/') + ".asr");
    }
}
