/*
 * Exercises SQLExecutor against a t_exec table that setUp recreates empty for each test, with
 * tearDown closing the executor. Parameters are queued with addParam and used by the next execute
 * call, so every helper and test adds its values in placeholder order just before the statement.
 * The tests cover binding by Java type, the map and array row forms, row caps, update counts, the
 * statement cache, batches, transactions, the executeStatement switch and table metadata.
 */
package fd.commons.jdbc;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SQLExecutorTest {
    /**
     * Fresh for each test; the insert and count helpers use it too, so they share the test's
     * connection and transaction.
     */
    private SQLExecutor db;

    @Before
    public void setUp() {
        db = new SQLExecutor();
        // create or replace means each test starts from an empty table, whatever earlier tests
        // left behind.
        db.executeDDL("create or replace table t_exec(id int primary key, name varchar(20), amount decimal(10,2))");
    }

    @After
    public void tearDown() {
        db.close();
    }

    private void insert(int id, String name) {
        // The two addParam calls must come before execute and follow the placeholder order: id
        // first, then name.
        db.addParam(id);
        db.addParam(name);
        db.execute("insert into t_exec(id, name) values(?, ?)");
    }

    private int count() {
        // Row 0, column alias COUNTS; the alias is what lets getInt find the value by name.
        return db.execute("select count(*) as COUNTS from t_exec").getInt(0, "COUNTS");
    }

    @Test
    public void insertsAndSelectsWithParameters() {
        insert(1, "apple");
        insert(2, "pear");

        db.addParam("pear");
        // Only the pear row matches, so one row comes back while the table holds two.
        Result rs = db.execute("select id, name from t_exec where name=?");
        assertEquals(1, rs.getRowCount());
        // In the default form each element of toList is a Map keyed by column name, read here with
        // the lower-case key name.
        assertEquals("pear", ((Map) rs.toList().get(0)).get("name"));
        assertEquals(2, count());
    }

    /** Beans that toEntity fills: properties named like the lower-case columns. */
    public static class Row {
        private Integer id;
        private String name;
        public Integer getId() { return id; }
        public void setId(Integer id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    @Test
    public void bindsEachParameterTypeAndReadsItBack() {
        // Eleven columns, one for each bound type, in the same order as the eleven placeholders
        // below.
        db.executeDDL("create or replace table t_types(i int, l bigint, b boolean, f float, d double, s smallint,"
                + " dec1 decimal(10,2), dt date, txt varchar(40), obj varchar(40), other varchar(40))");
        db.addParam(7);
        db.addParam(8000000000L);
        db.addParam(true);
        db.addParam(1.5f);
        db.addParam(2.25d);
        db.addParam((short) 3);
        db.addParam(new BigDecimal("12.34"));
        db.addParam(java.sql.Date.valueOf("2026-12-17"));
        db.addParam("text?");
        // An AbstractSQLParamObject is expected to be stored as its toString text, here "as
        // string".
        db.addParam(new AbstractSQLParamObject() {
            public String toString() { return "as string"; }
        });
        // A StringBuffer is none of the types bound above, yet it is expected to land in the
        // varchar column as its text.
        db.addParam(new StringBuffer("buffer"));
        db.execute("insert into t_types values(?,?,?,?,?,?,?,?,?,?,?)");
        // getNumRecordsUpdated reports the count from the last execute: one inserted row.
        assertEquals(1, db.getNumRecordsUpdated());

        // ResultRow wraps the first row's Map to give typed getters.
        ResultRow row = new ResultRow((Map) db.execute("select * from t_types").toList().get(0));
        assertEquals(7, row.getInt("I"));
        assertEquals(8000000000L, row.getLong("l"));
        assertTrue(row.getBoolean("b"));
        assertEquals(1.5, row.getFloat("f"), 0.0001);
        assertEquals(2.25, row.getDouble("d"), 0.0001);
        // The smallint is read through getInteger, which returns a wrapper, hence intValue.
        assertEquals(3, row.getInteger("s").intValue());
        assertEquals(new BigDecimal("12.34"), row.getBigDecimal("dec1"));
        // The date column comes back as text in the same form it was built from.
        assertEquals("2026-12-17", row.getString("dt"));
        assertEquals("text?", row.getString("txt"));
        assertEquals("as string", row.getString("obj"));
        assertEquals("buffer", row.getString("other"));
    }

    @Test
    public void fastFormGivesArraysAndToEntityFillsABean() {
        insert(1, "apple");
        // Passing true selects the fast form, where each row is an Object array in select-column
        // order instead of a Map.
        List rows = db.execute("select id, name from t_exec", true).toList();
        assertTrue(Arrays.equals(new Object[] { new Integer(1), "apple" }, (Object[]) rows.get(0)));

        // toEntity fills a Row bean through its setters from the row's lower-case keys.
        Row row = (Row) new ResultRow((Map) db.execute("select id, name from t_exec").toList().get(0)).toEntity(Row.class);
        assertEquals(new Integer(1), row.getId());
        assertEquals("apple", row.getName());
    }

    @Test
    public void maxResultRowsTruncates() {
        for (int i = 1; i <= 5; i++) {
            insert(i, "n" + i);
        }
        // A separate executor built from the max setting; the test expects it to cap both row
        // forms at two of the five rows.
        SQLExecutor max = new SQLExecutor("max");
        try {
            assertEquals(2, max.execute("select * from t_exec").getRowCount());
            assertEquals(2, max.execute("select * from t_exec", true).getRowCount());
        } finally {
            // Closed in finally so a failed assertion doesn't leave its connection open.
            max.close();
        }
    }

    @Test
    public void updatesAndDeletesCountRowsAndReuseCachedStatements() throws Exception {
        insert(1, "apple");
        insert(2, "pear");
        // The update has no where clause, so 9.50 goes to both rows and the count is 2.
        db.addParam(new BigDecimal("9.50"));
        db.execute("update t_exec set amount=?");
        assertEquals(2, db.getNumRecordsUpdated());
        db.addParam(1);
        db.execute("delete from t_exec where id=?");
        assertEquals(1, db.getNumRecordsUpdated());

        // Reads the private sqlPool map by reflection to check that prepared statements are cached
        // under their SQL text.
        Field f = SQLExecutor.class.getDeclaredField("sqlPool");
        f.setAccessible(true);
        Map pool = (Map) f.get(db);
        PreparedStatement insert = ((SQLStmtPool) pool.get("insert into t_exec(id, name) values(?, ?)")).getPrepStatement();
        // Three distinct SQL strings ran: the insert (twice, but one cached entry), the update and
        // the delete.
        assertEquals(3, pool.size());
        db.close();
        // close is expected to close the cached PreparedStatements, so the one taken from the pool
        // reports isClosed.
        assertTrue(insert.isClosed());
    }

    @Test
    public void batchInsertsRowsAndRefusesBadArguments() {
        List rows = new ArrayList();
        rows.add(Arrays.asList(new Object[] { new Integer(1), "a" }));
        rows.add(Arrays.asList(new Object[] { new Integer(2), "b" }));
        // Each inner list holds one row's parameters in placeholder order; true means the whole
        // batch went in.
        assertTrue(db.executeBatch("insert into t_exec(id, name) values(?, ?)", rows));
        assertEquals(2, count());

        try {
            // An empty row list is refused with SQLExecutorException.
            db.executeBatch("insert into t_exec(id, name) values(?, ?)", new ArrayList());
            fail();
        } catch (SQLExecutorException e) {
            assertEquals("参数不能为空！", e.getMessage());
        }
        try {
            // Sending the same rows again breaks the primary key, and the failure surfaces as
            // SQLExecutorBatchException carrying the driver's Duplicate text.
            db.executeBatch("insert into t_exec(id, name) values(?, ?)", rows);
            fail();
        } catch (SQLExecutorBatchException e) {
            assertTrue(e.getMessage().indexOf("Duplicate") > -1);
        }
    }

    @Test
    public void rollbackDropsAndCommitKeepsRows() {
        // commit and rollback with no open transaction leave isFinishTrans at -1.
        db.commit();
        db.rollback();
        assertEquals(-1, db.isFinishTrans());

        db.beginTrans();
        insert(1, "gone");
        // The rollback undoes the insert made after beginTrans, leaving zero rows.
        db.rollback();
        assertEquals(0, count());

        db.beginTrans();
        insert(2, "kept");
        db.commit();
        // A rollback after a commit doesn't undo it; isFinishTrans then reads 2 and the kept row
        // remains.
        db.rollback();
        assertEquals(2, db.isFinishTrans());
        assertEquals(1, count());
    }

    @Test
    public void executeStatementRunsOnlyWhenTheSettingAllowsIt() {
        insert(1, "apple");
        try {
            // The default executor refuses executeStatement with a RuntimeException.
            db.executeStatement("select * from t_exec");
            fail();
        } catch (RuntimeException e) {
            assertEquals("不允许使用本函数！", e.getMessage());
        }
        // The st setting is expected to permit executeStatement.
        SQLExecutor st = new SQLExecutor("st");
        try {
            assertEquals(1, st.executeStatement("select * from t_exec").getRowCount());
        } finally {
            st.close();
        }
        // executeDDL also runs DML and returns its update count, here one deleted row.
        assertEquals(1, db.executeDDL("delete from t_exec"));
    }

    @Test
    public void tableMetaDescribesColumns() {
        // Column names come back in declaration order and in lower case.
        TableMeta meta = db.getTableMeta("t_exec");
        assertEquals(Arrays.asList(new String[] { "id", "name", "amount" }), meta.getColumnNames());
        assertEquals(Types.INTEGER, meta.getColumnType("id"));
        assertEquals("VARCHAR", meta.getColumnTypeName("name"));
        // For varchar(20) the length is 20; for decimal(10,2) the precision is 10 and the scale is
        // 2.
        assertEquals(20, meta.getStringColumnLength("name"));
        assertEquals(10, meta.getPrecision("amount"));
        assertEquals(2, meta.getScale("amount"));
        // The primary key column is not nullable; the plain columns are.
        assertFalse(meta.IsNullableColumn("id"));
        assertTrue(meta.IsNullableColumn("name"));

        // The two-argument form describes the columns of the given query, here only name; where
        // 1=0 keeps it from returning rows.
        assertEquals(1, db.getTableMeta("t_exec", "select name from t_exec where 1=0").getColumnNames().size());
        try {
            // This query doesn't use the table named in the first argument, so it is refused.
            db.getTableMeta("t_exec", "select 1 from dual");
            fail();
        } catch (SQLExecutorException e) {
            assertTrue(e.getMessage().indexOf("第二个参数中的表名必须和第一个参数一致") > -1);
        }
    }
}
