/*
 * Tests how SQLExecutor chooses its connection from a settings suffix. The default uses plain
 * JDBC, while "2" or 2 uses a c3p0 pool that release closes. A lazy executor connects only when
 * asked. Other tests check the pool singleton called directly, a pool whose connection fails and
 * bad settings.
 */
package fd.commons.jdbc;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.Test;

import com.mchange.v2.c3p0.C3P0Registry;

public class ConnectTest {

    @Test
    public void connectsThroughDriverManagerAndCloses() throws Exception {
        SQLExecutor db = new SQLExecutor();
        Connection conn = db.getConnection();
        assertEquals(SQLExecutor.CONNECTSWITCH_JDBC, db.getConnectSwitch());
        assertEquals(1, db.execute("select 1 as one").getInt(0, "one"));
        db.close();
        // close also closes the underlying JDBC connection.
        assertTrue(conn.isClosed());
    }

    @Test
    public void suffixChoosesTheC3p0PoolAndReleaseClosesIt() throws Exception {
        // The string and int constructors both choose the settings with suffix 2.
        SQLExecutor first = new SQLExecutor("2");
        SQLExecutor second = new SQLExecutor(2);
        assertEquals(SQLExecutor.CONNECTSWITCH_C3P0, second.getConnectSwitch());
        assertTrue(first.getConnection().getClass().getName().startsWith("com.mchange.v2.c3p0"));
        assertEquals(1, second.execute("select 1 as one").getInt(0, "one"));
        first.close();
        second.close();

        // After close the pool still holds at least one server connection, which release must
        // drop.
        assertTrue(serverConnections() >= 1);
        int before = serverConnections();
        DataSourceSingleton.getInstance().release();
        // Waits half a second before counting again, so that the connections closed by release
        // have left the server's list.
        Thread.sleep(500);
        assertTrue(serverConnections() < before);
    }

    @Test
    public void poolAcceptsOnlyConnectSwitch2() {
        try {
            // Called directly rather than through switch 2, the singleton refuses with an error
            // code in its message.
            DataSourceSingleton.getInstance().getConnection();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().indexOf("CPC-101") > -1);
        }
    }

    @Test
    public void aPoolThatCannotConnectIsClosed() {
        // An unchanged number of registered c3p0 pools shows that the pool built for "poolpw" was
        // closed when it could not connect.
        int pools = C3P0Registry.getNumPooledDataSources();
        try {
            new SQLExecutor("poolpw");
            fail();
        } catch (SQLExecutorException e) {
            assertTrue(e.getCause().getMessage().indexOf("CPC-102") > -1);
        }
        assertEquals(pools, C3P0Registry.getNumPooledDataSources());
    }

    @Test
    public void lazyExecutorConnectsOnlyWhenAsked() {
        // true defers the connection, so getConnection returns null until makeConnection.
        SQLExecutor db = new SQLExecutor(true);
        assertNull(db.getConnection());
        db.makeConnection();
        assertEquals(1, db.execute("select 1 as one").getInt(0, "one"));
        db.close();
    }

    @Test
    public void badSettingsGiveTheirErrors() {
        try {
            new SQLExecutor("bad");
            fail();
        } catch (RuntimeException e) {
            assertEquals("不合法的配置参数！", e.getMessage());
        }
        try {
            new SQLExecutor("pw");
            fail();
        } catch (SQLExecutorException e) {
            // A failed plain connection reports its JDBC URL.
            assertEquals("connected [jdbc:mariadb://127.0.0.1:3306/test] fail!", e.getMessage());
        }
    }

    /** Connections the server holds from user root, counted from a connection of its own. */
    private int serverConnections() {
        SQLExecutor probe = new SQLExecutor();
        try {
            // The count excludes this probe's own connection.
            return probe.execute("select count(*) as n from information_schema.processlist where user='root'").getInt(0, "n") - 1;
        } finally {
            probe.close();
        }
    }
}
