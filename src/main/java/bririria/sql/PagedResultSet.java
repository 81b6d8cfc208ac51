package bririria.sql;

import bririria.util.UUIDUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * This class provides a framework for retrieving data from large ResultSets
 * one page at a time.
 */
public class PagedResultSet implements PageableResultSet {

    /** The ResultSet which contains the data to be used. */
    private java.sql.ResultSet resultSet;

    /** The names of the columns in the ResultSet. */
    private String[] colNames;

    /** The number of records that will be considered a "page". */
    private int pageSize = 50;

    /** The number of columns in the ResultSet. */
    private int colCount = 0;

    /** The total number of rows in the ResultSet. */
    private int rowCount = 0;

    /** The UUID of this PagedResultSet. */
    private String id = null;

    /**The service name to use */
    private String serviceName = null;

    /**
     * Flag to indicate whether to use the ColdFusion-compatible UUID format
     * when creating the paging UUID.
     */
    public static final boolean CF_BACKWARDS_COMPATIBLE_UUID = false;

    /** The key value used as the default service name to use. */
    public static final String DEFAULT_PAGING_SERVICE_NAME = "PageableResultSet";

    /**
     * Constructor for using a ResultSet with the given page size.
     *
     * @param r The ResultSet to use as the source of data.
     * @param p The size of the page.
     * @throws SQLException is there is a database problem.
     */
    public PagedResultSet(java.sql.ResultSet r, int p) throws SQLException {
        serviceName = DEFAULT_PAGING_SERVICE_NAME;
        resultSet = r;
        pageSize = p;
        id = UUIDUtils.createUUID(CF_BACKWARDS_COMPATIBLE_UUID);
        init();
    }

    /**
     * Constructor for using a ResultSet with the given page size.
     * This allows control over whether a UUID is created.
     *
     * @param r The ResultSet to use as the source of data.
     * @param p The size of the page.
     * @param createID Boolean of whether to create an ID.
     * @throws SQLException is there is a database problem.
     */
    public PagedResultSet(java.sql.ResultSet r, int p, boolean createID) throws SQLException {
        serviceName = DEFAULT_PAGING_SERVICE_NAME;
        resultSet = r;
        pageSize = p;
        // Without createID the id stays null, and getID returns null.
        if(createID) {
        	id = UUIDUtils.createUUID(CF_BACKWARDS_COMPATIBLE_UUID);
        }
        init();
    }

    /**
     * Helper method to cause the ResultSet's metadata to be processed.
     * @throws SQLException is there is a database problem.
     */
    private void init() throws SQLException {
        // A null ResultSet gives no columns and a row count of 0. getRecords still dereferences
        // resultSet, so it requires a non-null one.
        if(resultSet != null) {
            initColumns();
            initRecords();
        } else {
            colNames = new String[0];
        }
    }

    /**
     * Process the ResultSet's metadata to get the number of columns.
     * @throws SQLException is there is a database problem.
     */
    private synchronized void initColumns() throws SQLException {
        try {
            ResultSetMetaData rsmd = resultSet.getMetaData();
            if(rsmd != null) {
                colCount = rsmd.getColumnCount();
            }
        } catch(SQLException ex) {
            // A failed metadata read leaves colCount at 0, which getColumnNames and getRecords
            // take as a cue to try again.
            colCount = 0;
        }
    }

    /**
     * Counts the rows by moving to the last one, then restores the cursor.
     * @throws SQLException is there is a database problem.
     */
    private synchronized void initRecords() throws SQLException {
        if(resultSet != null) {
            try {
                // getRow gives 0 when the cursor is before the first row, so absolute puts the
                // cursor back there too. Counting needs a scrollable cursor. Any SQLException,
                // including one from a forward-only cursor, leaves rowCount at 0, and so does an
                // empty set, where last() returns false.
                int currentIndex = resultSet.getRow();
                if (resultSet.last()) {
                    rowCount = resultSet.getRow();
                }
                resultSet.absolute(currentIndex);
            } catch(SQLException ex) {
                rowCount = 0;
            }
        }
    }

    /**
     * Returns the names of the columns in this ResultSet.
     *
     * @return array of the names of the columns in this ResultSet.
     * @throws SQLException is there is a database problem.
     */
    public String[] getColumnNames() throws SQLException {
        // if there are not any column names cached, then go
        // back to the database and get them
        if(colNames == null) {
            try {
                // the column count may not be known yet
                if(colCount == 0) {
                    initColumns();
                }

                // If the retry still finds no columns, an empty array is cached, and later calls
                // do not ask again.
                colNames = new String[colCount];

                // get the column names in order
                for(int i = 0; i < colCount; i++)
                    colNames[i] = resultSet.getMetaData().getColumnName(i+1);
            } catch(SQLException ex) {
                colNames = new String[0];
            }
        }
        return colNames;
    }

    /**
     * Retrieve a subset of the records from this ResultSet.
     *
     * @param startIndex The index of the first record to retrieve.
     * @param count The number of records to retrieve.
     * @return bag of rows.
     * @throws SQLException is there is a database problem.
     */
    public synchronized Map getRecords(int startIndex, int count) throws SQLException {
        // container for all the rows
        Vector aRecords = new Vector();
        if(colCount == 0) {
            initColumns();
        }
        // startIndex is a 1-based JDBC row number, and a negative value counts back from the last
        // row. A start position outside the data yields an empty page.
        try {
            // does this have a cursor?
            // get out of here because no records
            if(resultSet.absolute(startIndex)) {
                // A count of 0 or less yields an empty page. Fewer rows are returned when the data
                // ends first. The cursor is left one past the last row read.
                for(int i = 0; i < count; i++) {
                    // get all the fields for this record
                    Vector row = new Vector(colCount);
                    // ResultSet col indexes are 1-based
                    if(colCount > 0) {
                        for(int j = 1; j <= colCount; j++) {
                            row.add(resultSet.getObject(j));
                        }
                    } else {
                        // Without metadata, each row can have a different length.
                        try {
                            /* without metadata, read up to 50 columns
                            until a null value or an error */
                            for(int j = 1; j <= 50; j++) {
                                Object o = resultSet.getObject(j);
                                if(o == null) {
                                    break;
                                } else {
                                    row.add(o);
                                }
                            }
                        } catch(SQLException ex) {
                            // no error because we got everything we need
                        }
                    }

                    // add this record to the array of records
                    aRecords.add(row);

                    // increment cursor & check to see if we've reach the end
                    if(!resultSet.next()) {
                        break;
                    }
                }
            }
        } catch(SQLException ex) {
            throw ex;
        }

        Map result = new HashMap(2);
        result.put("Page", aRecords);
        // Cursor echoes the requested start, not where the cursor ended up.
        result.put("Cursor", new Integer(startIndex));
        return result;
    }

    /**
     * Returns the number of records in this ResultSet.
     *
     * @return number records in this ResultSet.
     */
    public int getRowCount() {
        return rowCount;
    }

    public int getInitialDownloadCount() {
        // This is the page size given to the constructor. getRecords does not enforce it and takes
        // its own count.
        return pageSize;
    }

    public String getID() {
        return id;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Set the name of the service.
     * If not set, DEFAULT_PAGING_SERVICE_NAME is used.
     * @param serviceName the name of the service
     */
    public void setServicename(String serviceName) {
        this.serviceName = serviceName;
    }
}
