/*
 * Checks how PagedResultSet cuts its rows into pages, clips them at the ends, and which ID and
 * columns it reports.
 */
package bririria.sql;

import static org.junit.Assert.*;

import bririria.Services;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PagedResultSetTest {
    /**
     * getRecords returns a map; the rows sit under "Page".
     */
    static List page(PagedResultSet rs, int start, int count) throws Exception {
        return (List) rs.getRecords(start, count).get("Page");
    }

    @Test
    public void pagesStopAtTheEndsOfTheData() throws Exception {
        PagedResultSet rs = new PagedResultSet(Services.rows(5), 2);
        assertEquals(5, rs.getRowCount());
        // A count of 10 from start 4 gives two rows, cut at the end of the five.
        assertEquals(Arrays.asList(Arrays.asList(4L), Arrays.asList(5L)), page(rs, 4, 10));
        assertEquals(Arrays.asList(Arrays.asList(5L)), page(rs, -1, 3));
        assertEquals(Arrays.asList(), page(rs, 6, 2));
        assertEquals(Arrays.asList(), page(rs, 1, 0));
        assertEquals(6, rs.getRecords(6, 2).get("Cursor"));
    }

    @Test
    public void idAndColumnsDependOnWhatItIsGiven() throws Exception {
        // With false as third argument the ID is null; by default each set gets a distinct ID.
        assertNull(new PagedResultSet(Services.rows(1), 2, false).getID());
        assertNotEquals(new PagedResultSet(Services.rows(1), 2).getID(), new PagedResultSet(Services.rows(1), 2).getID());
        PagedResultSet none = new PagedResultSet(null, 2);
        assertEquals(0, none.getColumnNames().length);
        assertEquals(0, none.getRowCount());
    }
}
