/*
 * Tests SQLExecutor over JNDI and the reading and writing of CLOB and BLOB columns through
 * SQLExecutorLob and AppServerLobSupport. A class-level setup loads EMPTY_CLOB and EMPTY_BLOB from
 * a SQL script. Each test gets a freshly created t_lob table and a JNDI executor that is closed
 * afterwards. The tests cover saving LOBs after an insert inside a transaction, replacing a BLOB
 * from a file and refusals without a transaction, a table name or a row. They also cover reading
 * LOB streams that return one unit per read, and writing through the writer and stream that
 * AppServerLobSupport returns.
 */
package fd.commons.jdbc;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fd.commons.helper.FileHelper;
import weblogic.jdbc.vendor.oracle.OracleThinBlob;
import weblogic.jdbc.vendor.oracle.OracleThinClob;

/** SQLExecutor over JNDI (connect_switch 1) and Oracle LOBs, on the WebLogic and Oracle stand-ins. */
public class LobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SQLExecutor db;

    /** Loads EMPTY_CLOB() and EMPTY_BLOB() from stubs/oracle-empty-lob.sql. */
    @BeforeClass
    public static void loadEmptyLobFunctions() {
        SQLExecutor db = new SQLExecutor();
        // (?m) makes ^ and $ match at each line, so every whole-line "--" comment is removed
        // before the text is split on ';'. A ';' inside one statement would therefore split it.
        String[] sqls = FileHelper.ReadFile("stubs/oracle-empty-lob.sql").replaceAll("(?m)^--.*$", "").split(";");
        for (int i = 0; i < sqls.length; i++) {
            // Blank pieces, such as the one after the last ';', are skipped.
            if (sqls[i].trim().length() > 0) db.executeDDL(sqls[i]);
        }
        db.close();
    }

    @Before
    public void setUp() {
        // "jndi" picks the settings that connect through JNDI.
        db = new SQLExecutor("jndi");
        // Recreating the table gives each test an empty t_lob.
        db.executeDDL("create or replace table t_lob(id int primary key, content clob, photo blob)");
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * saveLob finds its row from this map of key column to value.
     */
    private static Map id(int id) {
        Map ids = new HashMap();
        ids.put("id", new Integer(id));
        return ids;
    }

    /**
     * The second argument names the columns read as LOBs. The first row is returned, and get(0)
     * throws when no row matches.
     */
    private Map row(int id) {
        SQLExecutorLob lob = new SQLExecutorLob(db);
        lob.addParam(id);
        return (Map) lob.query("select id, content, photo from t_lob where id=?", "content,photo").toList().get(0);
    }

    @Test
    public void connectsThroughJndi() {
        assertEquals(SQLExecutor.CONNECTSWITCH_JNDI, db.getConnectSwitch());
        // The JNDI connection is a java.lang.reflect.Proxy instance.
        assertTrue(Proxy.isProxyClass(db.getConnection().getClass()));
        assertEquals(1, db.execute("select 1 as one from dual").getInt(0, "one"));
    }

    @Test
    public void savesClobAndBlobAfterInsertAndReadsThemBack() throws Exception {
        // insert and saveLob refuse to work outside a transaction, as
        // refusesWithoutTransactionTableOrRow shows.
        db.beginTrans();
        SQLExecutorLob lob = new SQLExecutorLob(db);
        lob.addParam(1);
        // setTableName is never called here, so the saveLob calls below depend on insert having
        // taken t_lob from its SQL.
        lob.insert("insert into t_lob(id) values(?)");
        lob.saveLob(id(1), "content", "大字段：长文本");
        lob.saveLob(id(1), "photo", new byte[] { 1, 2, 3 });
        lob.addParam(2);
        // A null parameter inserts NULL content, which row(2) reads back as null.
        lob.addParam(null);
        lob.insert("insert into t_lob(id, content) values(?, ?)");
        db.commit();
        assertNull(row(2).get("content"));
        Map row = row(1);
        assertEquals("大字段：长文本", row.get("content"));
        assertTrue(Arrays.equals(new byte[] { 1, 2, 3 }, (byte[]) row.get("photo")));

        String file = tmp.getRoot() + "/photo.bin";
        FileHelper.saveBytesToFile(file, new byte[] { 9, 8 });
        db.beginTrans();
        // The file's two bytes replace the three saved earlier.
        lob.saveBlob(id(1), "photo", file);
        db.commit();
        assertTrue(Arrays.equals(new byte[] { 9, 8 }, (byte[]) row(1).get("photo")));
    }

    @Test
    public void refusesWithoutTransactionTableOrRow() {
        SQLExecutorLob lob = new SQLExecutorLob(db);
        // Without beginTrans, saveLob fails with the [save] message.
        assertRefused(lob, "没有开始DB事务[save]！");
        try {
            lob.insert("insert into t_lob(id) values(1)");
            fail();
        } catch (RuntimeException e) {
            assertEquals("没有开始DB事务[insert]！", e.getMessage());
        }
        db.beginTrans();
        // Inside a transaction but with no table name set, saveLob asks for setTableName.
        assertRefused(lob, "表名为空，可能是没有提前调用setTableName！");
        try {
            // Only SQL that starts with insert or update is accepted.
            lob.insert("delete from t_lob");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().indexOf("SQL语句不合法，应该是insert或update开头！") > -1);
        }
        lob.setTableName("t_lob");
        // With the table set, id 5 has no row, so setting its CLOB to empty fails.
        assertRefused(lob, "保存CLOB数据失败：把大字段数据初始化为空！");
    }

    private void assertRefused(SQLExecutorLob lob, String message) {
        try {
            lob.saveLob(id(5), "content", "x");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf(message) > -1);
        }
    }

    @Test
    public void appServerLobSupportReadsLobsThatArriveInPieces() throws Exception {
        OracleThinBlob blob = mock(OracleThinBlob.class);
        when(blob.length()).thenReturn(3L);
        // This stream returns one byte per read, so getBlobOnResult must keep reading until it has
        // all three bytes that length() reports.
        when(blob.getBinaryStream()).thenReturn(new ByteArrayInputStream(new byte[] { 1, 2, 3 }) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, 1);
            }
        });
        assertTrue(Arrays.equals(new byte[] { 1, 2, 3 }, AppServerLobSupport.getBlobOnResult(blob, 0, "photo")));

        OracleThinClob clob = mock(OracleThinClob.class);
        when(clob.length()).thenReturn(3L);
        // The same for characters: three reads of one char each must give "abc".
        when(clob.getCharacterStream()).thenReturn(new StringReader("abc") {
            public int read(char[] c, int off, int len) throws IOException {
                return super.read(c, off, 1);
            }
        });
        assertEquals("abc", AppServerLobSupport.getClobOnResult(clob, 0, "content"));
    }

    @Test
    public void appServerLobSupportWritesAndReadsTheStandInLobs() throws Exception {
        // EMPTY_CLOB and EMPTY_BLOB come from the script loaded in loadEmptyLobFunctions.
        db.executeDDL("insert into t_lob(id, content, photo) values(2, EMPTY_CLOB(), EMPTY_BLOB())");
        db.beginTrans();
        // for update locks row 2 inside the transaction before its LOBs are written.
        PreparedStatement ps = db.getConnection().prepareStatement("select content, photo from t_lob where id=? for update");
        ps.setInt(1, 2);
        ResultSet rs = ps.executeQuery();
        rs.next();
        Writer w = AppServerLobSupport.getWriterOnClob(rs.getClob(1));
        w.write("clob text");
        // The writer and the stream are each closed before commit.
        w.close();
        OutputStream out = AppServerLobSupport.getOutputStreamOnBlob(rs.getBlob("photo"));
        out.write(new byte[] { 4, 5 });
        out.close();
        ps.close();
        db.commit();

        ps = db.getConnection().prepareStatement("select content, photo from t_lob where id=2");
        rs = ps.executeQuery();
        rs.next();
        assertEquals("clob text", AppServerLobSupport.getClobOnResult(rs.getClob(1), 0, "content"));
        assertTrue(Arrays.equals(new byte[] { 4, 5 }, AppServerLobSupport.getBlobOnResult(rs.getBlob(2), 0, "photo")));
        ps.close();

        try {
            // A String is not a CLOB: the writer call names its type, and the read throws
            // IllegalArgumentException.
            AppServerLobSupport.getWriterOnClob("text");
            fail();
        } catch (RuntimeException e) {
            assertEquals("不支持的CLOB数据类型！Clob=java.lang.String", e.getMessage());
        }
        try {
            AppServerLobSupport.getClobOnResult("text", 0, "content");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("unsupported datatype : java.lang.String", e.getMessage());
        }
    }
}
