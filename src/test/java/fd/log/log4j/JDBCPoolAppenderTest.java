/*
 * Tests JDBCPoolAppender against a local MariaDB table. audit() recreates t_log, configures an
 * audit logger whose only appender inserts level and message through an SQL pattern with the given
 * buffer size, and returns that logger. The tests log events and count rows through a separate
 * SQLExecutor to see when buffered events are written and what becomes of an event whose SQL
 * fails.
 */
package fd.log.log4j;

import static org.junit.Assert.*;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Test;

import fd.commons.jdbc.SQLExecutor;

public class JDBCPoolAppenderTest {

    static Logger audit(SQLExecutor db, String bufferSize) {
        db.executeDDL("create or replace table t_log(lvl varchar(10), msg varchar(200))");
        Properties p = new Properties();
        p.setProperty("log4j.logger.audit", "INFO, DB");
        // With additivity off, audit events go to DB alone and not to the appenders of parent
        // loggers.
        p.setProperty("log4j.additivity.audit", "false");
        p.setProperty("log4j.appender.DB", "fd.log.log4j.JDBCPoolAppender");
        p.setProperty("log4j.appender.DB.driver", "org.mariadb.jdbc.Driver");
        p.setProperty("log4j.appender.DB.URL", "jdbc:mariadb://127.0.0.1:3306/test");
        p.setProperty("log4j.appender.DB.user", "root");
        p.setProperty("log4j.appender.DB.password", "");
        p.setProperty("log4j.appender.DB.bufferSize", bufferSize);
        // The level and message enter the statement through the %p and %m pattern, as text, not as
        // bound parameters.
        p.setProperty("log4j.appender.DB.sql", "insert into t_log(lvl, msg) values('%p', '%m')");
        PropertyConfigurator.configure(p);
        return Logger.getLogger("audit");
    }

    @Test
    public void eventsReachTheTableWhenTheBufferFlushes() {
        SQLExecutor db = new SQLExecutor();
        try {
            Logger audit = audit(db, "2");
            audit.info("first");
            // With bufferSize 2 the first event is still buffered, so the count is 0; the second
            // fills the buffer and both rows appear together.
            assertEquals(0, db.execute("select count(*) as n from t_log").getInt(0, "n"));
            audit.warn("second");
            assertEquals(2, db.execute("select count(*) as n from t_log").getInt(0, "n"));
            assertEquals(1, db.execute("select count(*) as n from t_log where lvl='WARN' and msg='second'").getInt(0, "n"));
        } finally {
            db.close();
        }
    }

    @Test
    public void aRefusedEventIsDroppedAndTheEventsAfterItAreWritten() {
        SQLExecutor db = new SQLExecutor();
        try {
            Logger audit = audit(db, "3");
            audit.info("valve 3 fine");
            audit.info("valve 3's seal"); // the apostrophe breaks the statement
            audit.info("valve 3 checked again");
            // With bufferSize 3 the third event triggers the flush; the quoted message fails and
            // is lost, and the other two are written, giving 2.
            assertEquals(2, db.execute("select count(*) as n from t_log").getInt(0, "n"));
            audit.info("valve 5 leaking");
            audit.info("valve 6 fine");
            audit.info("valve 7 fine");
            // Three more events fill the buffer again and all are written, 2 + 3 = 5, so the
            // earlier failure does not stop later flushes.
            assertEquals(5, db.execute("select count(*) as n from t_log").getInt(0, "n"));
            assertEquals(1, db.execute("select count(*) as n from t_log where msg='valve 3 checked again'").getInt(0, "n"));
        } finally {
            db.close();
        }
    }
}
