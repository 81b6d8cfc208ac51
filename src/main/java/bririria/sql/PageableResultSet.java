package bririria.sql;

import java.sql.SQLException;
import java.util.Map;

/**
 * A ResultSet that the client reads one page at a time.
 */
public interface PageableResultSet {

    String[] getColumnNames() throws SQLException;

    /**
     * @return a map with the rows under "Page" and the start index under "Cursor".
     */
    Map getRecords(int startIndex, int count) throws SQLException;

    int getRowCount();

    /** The number of rows sent with the first reply. */
    int getInitialDownloadCount();

    /** The ID the result set is kept under between calls. */
    String getID();

    /** The service the client calls for the next pages. */
    String getServiceName();
}
