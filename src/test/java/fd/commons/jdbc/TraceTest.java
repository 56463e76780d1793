/*
 * Checks what SQLExecutor writes to its log and how the cs setting converts text. captureTrace
 * attaches a WriterAppender to the log4j logger named after SQLExecutor, at INFO and with a
 * message-only layout, so the test can search the trace for the lines that open and close a
 * connection and for each statement with its parameters filled in. The charset test writes Chinese
 * text through a cs executor, then reads it back through cs and through a plain executor.
 */
package fd.commons.jdbc;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class TraceTest {

    /** Collects what SQLExecutor logs through commons-logging and log4j. */
    public static StringWriter captureTrace() {
        StringWriter log = new StringWriter();
        Logger logger = Logger.getLogger(SQLExecutor.class);
        logger.setLevel(Level.INFO);
        // Each call adds one more appender to the shared logger; %m%n keeps only the message and a
        // newline, so the searched strings need no prefix.
        logger.addAppender(new WriterAppender(new PatternLayout("%m%n"), log));
        return log;
    }

    @Test
    public void tracesConnectionStatementsWithTheirValuesAndClose() {
        StringWriter log = captureTrace();
        SQLExecutor db = new SQLExecutor();
        // The trace tags its lines with "id" plus the executor's hashCode, so the expected strings
        // are built the same way.
        String id = "id" + db.hashCode();
        db.executeDDL("create or replace table t_trace(id int, name varchar(20))");
        db.addParam(1);
        db.addParam("x");
        db.execute("insert into t_trace values(?, ?)");
        db.addParam(2);
        // A null parameter, which the trace shows as the bare word null.
        db.addParam(null);
        db.execute("insert into t_trace values(?, ?)");
        assertEquals(1, db.execute("select count(*) as n from t_trace where name is null").getInt(0, "n"));
        db.addParam(1);
        db.execute("select name from t_trace where id=?");
        db.close();

        String trace = log.toString();
        assertTrue(trace, trace.indexOf("[DB]>新conn=[" + id + "].true") > -1);
        // Strings appear in single quotes and numbers bare in place of each ?.
        assertTrue(trace, trace.indexOf("[DB]>" + id + ":insert into t_trace values(1, 'x')") > -1);
        assertTrue(trace, trace.indexOf("[DB]>" + id + ":insert into t_trace values(2, null)") > -1);
        assertTrue(trace, trace.indexOf("[DB]>" + id + ":select name from t_trace where id=1") > -1);
        assertTrue(trace, trace.indexOf("[DB]>关conn=[" + id + "]") > -1);
    }

    @Test
    public void charsetConversionRoundTrips() throws Exception {
        // cs is a named setting under which text is expected to come back unchanged.
        SQLExecutor cs = new SQLExecutor("cs");
        SQLExecutor plain = new SQLExecutor();
        try {
            cs.executeDDL("create or replace table t_cs(id int, name varchar(40))");
            cs.addParam(1);
            cs.addParam("中文名");
            cs.execute("insert into t_cs values(?, ?)");
            // A literal written into the SQL text, not bound as a parameter, is also expected to
            // come back intact.
            cs.execute("insert into t_cs values(2, '汉字')");

            Result rs = cs.execute("select name from t_cs order by id");
            assertEquals("中文名", ((Map) rs.toList().get(0)).get("name"));
            assertEquals("汉字", ((Map) rs.toList().get(1)).get("name"));
            // The same holds in the fast array form.
            assertEquals("汉字", ((Object[]) cs.execute("select name from t_cs where id=2", true).toList().get(0))[0]);

            Object stored = ((Map) plain.execute("select name from t_cs where id=1").toList().get(0)).get("name");
            // Through the plain executor the stored value reads as the GBK bytes taken as
            // ISO-8859-1, so cs converts text that way going in and reverses it coming out.
            assertEquals(new String("中文名".getBytes("GBK"), "ISO-8859-1"), stored);
        } finally {
            cs.close();
            plain.close();
        }
    }
}
