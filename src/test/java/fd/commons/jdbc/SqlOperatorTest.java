/*
 * Tests SqlOperator, EntityDao and ORMDB against a Fruit table that setUp recreates and fills with
 * five rows through SqlOperator itself. SqlOperator collects SQL fragments with addSql and
 * parameters with addParam, then runs them on a given SQLExecutor or through overloads that take
 * none, and several tests compare the two. Paging bounds, locking rules, refusals while DEV_DEBUG
 * is on, entity CRUD with Fruit objects and copying a map into an entity are checked along with
 * their error messages.
 */
package fd.commons.jdbc;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SqlOperatorTest {
    /**
     * The executor for each test; the SqlOperator calls that receive it share its connection and
     * transaction.
     */
    private SQLExecutor db;

    @Before
    public void setUp() {
        db = new SQLExecutor();
        db.executeDDL("create or replace table Fruit(id int primary key, name varchar(20), price decimal(8,2), stock bigint)");
        // One SqlOperator serves all five inserts; clearParams after each execute means each run
        // binds only its own four values.
        SqlOperator so = new SqlOperator();
        so.addSql("insert into Fruit(id, name, price, stock) values(?, ?, ?, ?)");
        for (int i = 1; i <= 5; i++) {
            so.addParam(new Integer(i));
            so.addParam("f" + i);
            // Row i gets price i.50 and stock i*10, so row 3 has 3.50 and 30.
            so.addParam(new java.math.BigDecimal(i + ".50"));
            so.addParam(new Long(i * 10));
            assertEquals(1, so.execute(db));
            so.clearParams();
        }
    }

    @After
    public void tearDown() {
        db.close();
    }

    private SqlOperator selectAbove(int id) {
        SqlOperator so = new SqlOperator();
        // Fragments are joined in order, which is why the second one starts with a space.
        so.addSql("select id, name from Fruit");
        so.addSql(" where id > ? order by id");
        so.addParam(new Integer(id));
        return so;
    }

    @Test
    public void buildsAndRunsStatementsWithAndWithoutADb() {
        SqlOperator so = selectAbove(1);
        // toString shows the joined SQL with the parameter written in place of the ?.
        assertEquals("select id, name from Fruit where id > 1 order by id", so.toString());
        // Ids 2 to 5 exceed 1, giving four rows; the boolean overload is expected to return the
        // same four.
        assertEquals(4, so.query(db).getRowCount());
        assertEquals(4, so.query(true).getRowCount());

        // With four matches (ids 2 to 5), only id 5 lands on the second page, which implies pages
        // of three rows.
        PageData page = PagingTest.secondPage();
        assertEquals("[5]", PagingTest.ids(so.query(page, db)).toString());
        // The paged query writes the total match count back into the PageData.
        assertEquals(4, page.getTotalSize());
        assertEquals("[5]", PagingTest.ids(so.query(new PageData() {
            { setCurrPage(2); }
        })).toString());

        // The Map holds the rows under result and the total under nums; begin 0 and end 2 give the
        // first two matches, ids 2 and 3.
        Map map = so.query(0, 2, db);
        assertEquals("[2, 3]", PagingTest.ids((Result) map.get("result")).toString());
        assertEquals(new Integer(4), map.get("nums"));
        // The String overload takes the same bounds as text and reports the same total.
        assertEquals(new Integer(4), so.query("0", "2").get("nums"));

        assertEquals("[5]", PagingTest.ids(so.queryOnlyList(PagingTest.secondPage(), db)).toString());
        // queryOnlyList starts counting at 1: (1, 2) yields two rows and (1, 3) yields three.
        assertEquals("[2, 3]", PagingTest.ids(so.queryOnlyList(1, 2, db)).toString());
        assertEquals("[2, 3, 4]", PagingTest.ids(so.queryOnlyList(1, 3)).toString());
    }

    @Test
    public void pagedQueriesCheckTheirBounds() {
        try {
            // Equal begin and end are refused with IllegalArgumentException.
            selectAbove(0).query(2, 2, db);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("begin必须小于end！", e.getMessage());
        }
        try {
            // queryOnlyList counts from 1, so begin 0 is refused.
            selectAbove(0).queryOnlyList(0, 2, db);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("begin必须大于0！", e.getMessage());
        }
    }

    @Test
    public void sqlPassesThroughSqlConvert() {
        SqlOperator so = new SqlOperator();
        so.addSql("select nvl(name, '') from Fruit"); // dbtype 53: SqlConvert refuses Oracle functions
        try {
            // The refusal comes from SqlConvert, so query hands its SQL to the converter.
            so.query(db);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unspplied Database!", e.getMessage());
        }
    }

    @Test
    public void queryWithLockOnlyInATransactionAndWithoutOrderBy() {
        SqlOperator so = new SqlOperator();
        so.addSql("select name from Fruit where id=?");
        so.addParam(new Integer(2));
        try {
            // With no open transaction, queryWithLock refuses to run.
            so.queryWithLock(db);
            fail();
        } catch (RuntimeException e) {
            assertEquals("使用本方法前必须打开事务！", e.getMessage());
        }
        db.beginTrans();
        assertEquals(1, so.queryWithLock(db).getRowCount());
        try {
            // selectAbove ends in order by, which queryWithLock rejects even inside a transaction.
            selectAbove(0).queryWithLock(db);
            fail();
        } catch (RuntimeException e) {
            assertEquals("使用本方法的SQL不能使用order by！", e.getMessage());
        }
        // Ends the transaction opened above, so tearDown closes a connection with nothing pending.
        db.commit();
    }

    @Test
    public void writesWithoutADbRefusedWhileDevDebug() {
        SqlOperator so = new SqlOperator();
        so.addSql("delete from Fruit where id=?");
        so.addParam(new Integer(1));
        try {
            // A new SqlOperator starts with DEV_DEBUG on, so the overloads without an executor are
            // refused.
            so.execute();
            fail();
        } catch (RuntimeException e) {
            assertEquals("开发阶段，不允许使用不带DB参数的函数！", e.getMessage());
        }
        so.setDEV_DEBUG(false);
        // Deletes id 1 through the executor-less path; this is why four rows remain at the end.
        assertEquals(1, so.execute());

        SqlOperator entities = new SqlOperator();
        entities.setDEV_DEBUG(false);
        // The add, update and delete of id 9 each touch one row and cancel each other out.
        assertEquals(1, entities.add(new Fruit(9, "kiwi", null, null)));
        assertEquals(1, entities.update(new Fruit(9, "lime", null, null)));
        assertEquals(1, entities.delete(new Fruit(9, null, null, null)));
        assertEquals(4, selectAbove(0).query(db).getRowCount());
    }

    @Test
    public void entityCrudThroughSqlOperator() {
        SqlOperator so = new SqlOperator();
        assertEquals(1, so.add(new Fruit(6, "fig", "2.00", null), db));

        // get matches on the properties that are set, here only name, and gives null when no row
        // matches.
        Fruit fig = (Fruit) so.get(new Fruit(null, "fig", null, null), db);
        assertEquals(new Integer(6), fig.getId());
        assertEquals("2.00", fig.getPrice().toString());
        assertNull(fig.getStock());
        assertNull(so.get(new Fruit(null, "none", null, null), db));
        // An empty Fruit sets no condition, so gets returns all six rows.
        assertEquals(6, so.gets(new Fruit(), db).getRowCount());
        assertEquals(1, so.gets(new Fruit(null, null, "2.00", null), true).getRowCount());

        // The id of 6 picks the row to change, so one row is updated.
        assertEquals(1, so.update(new Fruit(6, "date", null, new Long(3)), db));
        Map cond = new HashMap();
        cond.put("stock", new Long(4));
        // The condition map adds stock=4, but row 6 now has stock 3, so nothing changes.
        assertEquals(0, so.update(new Fruit(6, "plum", null, null), cond, db));
        cond.put("stock", new Long(3));
        Fruit clear = new Fruit(6, "plum", null, null);
        // putNullColumnNames marks price to be written as null, which the assertions below
        // confirm.
        clear.putNullColumnNames(new String[] { "price" });
        assertEquals(1, so.update(clear, cond, db));
        Fruit plum = (Fruit) so.get(new Fruit(6, null, null, null), db);
        assertEquals("plum", plum.getName());
        assertNull(plum.getPrice());

        // Deleting by name leaves the original five rows once fig, renamed plum, is gone.
        assertEquals(1, so.delete(new Fruit(null, "plum", null, null), db));
        assertEquals(5, so.gets(new Fruit(), true).getRowCount());
    }

    @Test
    public void rowKeysInAnyCaseFillTheEntity() {
        // Keys in upper and mixed case, and an Integer where the stock property is a Long.
        Map row = new HashMap();
        row.put("NAME", "kiwi");
        row.put("Stock", new Integer(7));
        // copyObjectByMap matches keys to properties regardless of case and converts 7 to a Long.
        Fruit kiwi = (Fruit) new SqlOperator().copyObjectByMap(row, Fruit.class);
        assertEquals("kiwi", kiwi.getName());
        assertEquals(new Long(7), kiwi.getStock());
    }

    @Test
    public void entityDaoUpdatesByOldValuesAndFindsOneRow() {
        Fruit old = new Fruit(null, "f1", null, null);
        Fruit changed = new Fruit(null, "apple", null, new Long(99));
        // The old object's set values form the condition and the new object's set values the
        // change, so the f1 row becomes apple with stock 99.
        assertEquals(1, EntityDao.update(db, old, changed));
        Map row = EntityDao.getMapedObject(db, new Fruit(null, "apple", null, null));
        assertEquals(new Long(99), row.get("stock"));
        // getMapedObject gives null when no row matches.
        assertNull(EntityDao.getMapedObject(db, new Fruit(null, "f1", null, null)));
        assertEquals(5, EntityDao.queryForList(db, new Fruit()).getRowCount());

        // Now f2 also has stock 99, so a lookup by stock matches two rows and is refused.
        EntityDao.update(db, new Fruit(null, "f2", null, null), new Fruit(null, null, null, new Long(99)));
        try {
            EntityDao.getMapedObject(db, new Fruit(null, null, null, new Long(99)));
            fail();
        } catch (ORMException e) {
            assertEquals("找到了多条记录，不能使用本函数！", e.getMessage());
        }
        try {
            // An old object with no property set gives no condition and is refused.
            EntityDao.update(db, new Fruit(), changed);
            fail();
        } catch (ORMException e) {
            assertEquals("对象Fruit设置不合法：缺少条件！", e.getMessage());
        }
        try {
            // The one-argument update needs the primary key id to be set.
            EntityDao.update(db, new Fruit(null, "x", null, null));
            fail();
        } catch (RuntimeException e) {
            assertEquals("primary key [id] can not null!", e.getMessage());
        }
    }

    /** A plain bean for ORMDB: no TableEntity needed. */
    private static SQLExecutorTest.Row bean(Integer id, String name) {
        SQLExecutorTest.Row b = new SQLExecutorTest.Row();
        b.setId(id);
        b.setName(name);
        return b;
    }

    @Test
    public void ormdbSavesUpdatesAndDeletesAPlainBean() {
        // ORMDB is expected to take the table name from the bean's class name,
        // SQLExecutorTest$Row, so the table is created under that quoted name.
        db.executeDDL("create or replace table `SQLExecutorTest$Row`(id int primary key, name varchar(20))");
        ORMDB orm = new ORMDB();
        assertEquals(1, orm.save(db, bean(1, "a")));
        assertEquals(1, orm.save(db, bean(2, "b")));
        assertEquals("a", orm.getMapedObject(db, bean(1, null)).get("name"));
        // Unlike EntityDao, ORMDB's getMapedObject returns an empty map, not null, when nothing
        // matches.
        assertTrue(orm.getMapedObject(db, bean(3, null)).isEmpty());

        // The condition bean's id picks row 2, and its name becomes c.
        assertEquals(1, orm.update(db, bean(2, null), bean(null, "c")));
        assertEquals("c", orm.getMapedObject(db, bean(2, null)).get("name"));
        assertEquals(1, orm.delete(db, bean(1, null)));
        assertEquals("c", orm.getMapedObject(db, bean(null, null)).get("name")); // no condition: the one row
        assertEquals(1, orm.delete(db, bean(null, null)));
        try {
            // The table is now empty, yet the refusal comes from the missing condition, not from
            // the row count.
            orm.update(db, bean(null, null), bean(null, "d"));
            fail();
        } catch (ORMException e) {
            assertEquals("对象SQLExecutorTest$Row设置不合法：缺少条件！", e.getMessage());
        }
    }
}
