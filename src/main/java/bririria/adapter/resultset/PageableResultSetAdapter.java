/*
 * Serves paging calls for result sets that an earlier reply stored in the HTTP session under their
 * ID. A call is claimed only when the function is getRecords with three arguments, and the first
 * argument must name a session attribute holding a PageableResultSet whose service name matches
 * the target. invokeFunction looks the set up again and asks it for count rows from startIndex.
 * describeService advertises that single function.
 */
package bririria.adapter.resultset;

import bririria.action.ActionContext;
import bririria.adapter.NoSuchServiceException;
import bririria.adapter.ServiceAdapter;
import bririria.adapter.java.JavaAdapter;
import bririria.sql.PageableResultSet;
import bririria.util.RB;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 *
 *  Answers serviceName.getRecords(id, startIndex, count) from a result set kept in the HTTP session under its ID
 *
 */

public class PageableResultSetAdapter extends ServiceAdapter
{
    public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters) throws Exception
    {
        // These cheap checks come first, so find is reached only for calls shaped like
        // getRecords(id, startIndex, count).
        if (!"getRecords".equals(functionName) || parameters.size() != 3)
            return false;
        PageableResultSet rs = find(context, parameters.get(0));
        // Matching the service name stops a stored set from answering calls addressed to another
        // service.
        return rs != null && serviceName.equals(rs.getServiceName());
    }

    public Object invokeFunction(ActionContext context, String serviceName, String functionName, List parameters) throws Throwable
    {
        // The set is looked up again because supportsService returns only a boolean. If the
        // attribute is gone by now, the caller gets a NoSuchServiceException naming the ID.
        PageableResultSet rs = find(context, parameters.get(0));
        if (rs == null)
            throw new NoSuchServiceException(RB.getString(this, "PageableResultSetAdapter.noSuchRecordSet", parameters.get(0)));
        // Numbers arrive as AMF doubles, so intValue truncates them; for example, 3.0 becomes 3.
        return rs.getRecords(((Number)parameters.get(1)).intValue(), ((Number)parameters.get(2)).intValue());
    }

    public Object describeService(ActionContext context, String serviceName) throws Throwable
    {
        List arguments = Arrays.asList(new String[] { "java.lang.String", "int", "int" });
        return Arrays.asList(new Object[] { JavaAdapter.describeFunction("getRecords", arguments) });
    }

    private PageableResultSet find(ActionContext context, Object id)
    {
        // getSession(false) never creates a session, so without one find returns null and the call
        // is not claimed.
        HttpSession session = context.getHttpRequest().getSession(false);
        Object rs = session == null ? null : session.getAttribute(String.valueOf(id));
        // The instanceof test also rejects a missing attribute and any other kind of object stored
        // under the same name.
        return rs instanceof PageableResultSet ? (PageableResultSet)rs : null;
    }
}
