/*
 * Runs SQLExecutor with the "ora" settings against a table filled by PagingTest.fill. It checks
 * that the Oracle dbtype still gives the same pages, totals and find results as PagingTest. It
 * also checks that table metadata reports column names and types, and that queryWithLock adds "for
 * update" to the traced SQL.
 */
package fd.commons.jdbc;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** dbtype 10 under the settings suffix "ora": MariaDB in sql_mode=ORACLE runs the Oracle SQL. */
public class OracleDialectTest {
    static final String SQL = "select id from t_ora where kind=? order by id";
    private SQLExecutor db;

    @Before
    public void setUp() {
        db = new SQLExecutor("ora");
        // varchar2 and clob are accepted here because the connection runs in Oracle mode.
        db.executeDDL("create or replace table t_ora(id int primary key, kind varchar2(5), note clob)");
        PagingTest.fill(db, "t_ora");
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void pagesWithRownum() {
        assertEquals(SQLExecutor.DBTYPE_ORACLE, db.getDBType());
        PageData page = PagingTest.secondPage();
        db.addParam("a");
        // Page 2 with 3 rows per page covers rows 4 to 6 of the seven "a" rows.
        assertEquals("[4, 5, 6]", PagingTest.ids(db.execute(SQL, page)).toString());
        assertEquals(7, page.getTotalSize());

        db.addParam("a");
        // 5 and 9 select the rows after the fifth up to the ninth, and of seven rows only ids 6
        // and 7 are left.
        assertEquals("[6, 7]", PagingTest.ids(db.execute(SQL, 5, 9)).toString());
        assertEquals(7, db.getCounts());

        db.addParam("b");
        // Of the two "b" rows, 8 and 9, only the second falls after 1 and up to 3.
        assertEquals("[9]", PagingTest.ids(db.find(SQL, 1, 3)).toString());
    }

    @Test
    public void tableMetaProbesWithRownum() {
        TableMeta meta = db.getTableMeta("t_ora");
        assertEquals(3, meta.getColumnNames().size());
        // The column declared varchar2 reports the type name VARCHAR.
        assertEquals("VARCHAR", meta.getColumnTypeName("kind"));
    }

    @Test
    public void queryWithLockAppendsForUpdate() {
        SqlOperator so = new SqlOperator();
        so.addSql("select kind from t_ora where id=?");
        so.addParam(new Integer(8));
        // The captured trace shows the SQL with each parameter filled in, which the last assertion
        // checks.
        StringWriter trace = TraceTest.captureTrace();
        db.beginTrans();
        assertEquals("b", ((Map) so.queryWithLock(db).toList().get(0)).get("kind"));
        db.rollback();
        assertTrue(trace.toString().indexOf("select kind from t_ora where id=8 for update") > -1);
    }
}
