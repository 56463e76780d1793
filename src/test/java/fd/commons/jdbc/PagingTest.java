/*
 * Tests paged queries on the default connection against nine rows, seven of kind "a" and two of
 * kind "b". It checks a PageData page with its total and page count, a row range with getCounts,
 * find without counting and the error when the count query is not a select. fill, ids and
 * secondPage are also used by OracleDialectTest.
 */
package fd.commons.jdbc;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PagingTest {
    static final String SQL = "select id from t_page where kind=? order by id";
    private SQLExecutor db;

    @Before
    public void setUp() {
        db = new SQLExecutor();
        db.executeDDL("create or replace table t_page(id int primary key, kind varchar(5))");
        fill(db, "t_page");
    }

    /** Rows 1 to 7 of kind "a", 8 and 9 of kind "b". */
    static void fill(SQLExecutor db, String table) {
        for (int i = 1; i <= 9; i++) {
            // Each pair of parameters is added just before the insert that uses it.
            db.addParam(i);
            db.addParam(i <= 7 ? "a" : "b");
            db.execute("insert into " + table + "(id, kind) values(?, ?)");
        }
    }

    @After
    public void tearDown() {
        db.close();
    }

    public static List ids(Result rs) {
        List ids = new ArrayList();
        for (int i = 0; i < rs.getRowCount(); i++) {
            ids.add(((Map) rs.toList().get(i)).get("id"));
        }
        return ids;
    }

    public static PageData secondPage() {
        PageData page = new PageData();
        // With 3 rows per page, page 2 holds rows 4 to 6.
        assertEquals(3, page.getPageSize()); // page_size in dbinfo.properties
        page.setCurrPage(2);
        return page;
    }

    @Test
    public void pageTwoOfSevenRowsWithTotal() {
        PageData page = secondPage();
        db.addParam("a");
        Result rs = db.execute(SQL, page);
        assertEquals("[4, 5, 6]", ids(rs).toString());
        assertEquals(7, page.getTotalSize());
        // 7 rows at 3 per page round up to 3 pages.
        assertEquals(3, page.getPageCount());
        // The Result carries the same PageData object that was passed in.
        assertSame(page, rs.getPage());

        db.addParam("a");
        // Rows after the sixth up to the ninth leave only id 7 of the seven "a" rows.
        assertEquals("[7]", ids(db.execute(SQL, 6, 9)).toString());
        // getCounts returns the total that the last paged execute counted.
        assertEquals(7, db.getCounts());
    }

    @Test
    public void findPagesWithoutCounting() {
        PageData page = secondPage();
        db.addParam("a");
        assertEquals("[4, 5, 6]", ids(db.find(SQL, page)).toString());
        // find does not count the rows, so the total is not 7.
        assertEquals(999999999, page.getTotalSize());

        db.addParam("b");
        assertEquals("[9]", ids(db.find(SQL, 1, 5)).toString());
    }

    @Test
    public void countQueryNeedsASelect() {
        try {
            // Counting a row range needs a select, so a delete fails.
            db.execute("delete from t_page", 0, 3);
            fail();
        } catch (SQLExecutorException e) {
            assertEquals("not regular sql!", e.getMessage());
        }
    }
}
