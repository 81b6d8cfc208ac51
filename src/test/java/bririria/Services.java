package bririria;

import bririria.sql.PagedResultSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

/** Java services that the tests call through the gateway. */
public class Services {
    /** The rows 1 to count of a scrollable result set. */
    public static ResultSet rows(int count) throws Exception {
        Connection c = DriverManager.getConnection("jdbc:h2:mem:");
        PreparedStatement st = c.prepareStatement("SELECT X FROM SYSTEM_RANGE(1, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        st.setInt(1, count);
        return st.executeQuery();
    }

    public static PagedResultSet fivePagedByTwo() throws Exception {
        return new PagedResultSet(rows(5), 2);
    }

    public static Object remoteUser(Map call) {
        return call.get("remoteUser");
    }
}
