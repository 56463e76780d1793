/*
 * Tests AnalysisLogPro, which reads a web log of SQLExecutor trace lines and reports connections
 * left open and transactions never ended. Before each test, writeLog sends SQLExecutor's log4j
 * output to a temporary web.log and drives four executors through different lifecycles, each told
 * apart by its hash code; after each test the one left open is closed. One test calls main on the
 * log and on bad arguments, the other lays out a dated directory tree and calls run on it, and
 * both capture what is printed to standard output.
 */
package fd.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fd.commons.helper.FileHelper;
import fd.commons.jdbc.SQLExecutor;

public class AnalysisLogProTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String log;
    private SQLExecutor open, noEnd, plain, committed;

    private SQLExecutor insert(SQLExecutor db, boolean inTrans) {
        if (inTrans) db.beginTrans();
        // The inserted value is the executor's own hash code, so each of the four leaves a
        // distinct statement in the log; id() forms the matching label the assertions search for.
        db.addParam(db.hashCode());
        db.execute("insert into t_alp values(?)");
        return db;
    }

    private String id(SQLExecutor db) {
        return "id" + db.hashCode();
    }

    /** SQLExecutor writes the trace through log4j at sql_debug 2, as an application would. */
    @Before
    public void writeLog() throws Exception {
        log = tmp.getRoot() + "/web.log";
        Logger logger = Logger.getLogger(SQLExecutor.class);
        // Setting INFO on this logger lets its messages at INFO and above reach the appender
        // whatever level it would otherwise inherit.
        logger.setLevel(Level.INFO);
        FileAppender appender = new FileAppender(new PatternLayout("%d %-5p %c{1} - %m%n"), log);
        appender.setEncoding("UTF-8");
        appender.activateOptions();
        logger.addAppender(appender);

        SQLExecutor ddl = new SQLExecutor(SQLExecutor.SQL_SHOW_CLOSE, true);
        ddl.executeDDL("create or replace table t_alp(id bigint)");
        ddl.close();
        open = insert(new SQLExecutor(), false);
        noEnd = insert(new SQLExecutor(), true);
        noEnd.close();
        plain = insert(new SQLExecutor(), false);
        plain.close();
        committed = insert(new SQLExecutor(), true);
        committed.commit();
        committed.close();
        // Removing and closing the appender finishes web.log before the tests read it, so later
        // SQL, such as open.close() in @After, is not written to it.
        logger.removeAppender(appender);
        appender.close();
    }

    @After
    public void closeTheOpenOne() {
        open.close();
    }

    private String printed(Runnable r) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The report is read back as UTF-8, and the finally block puts the real System.out back
        // even if the Runnable throws.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            r.run();
        } finally {
            System.setOut(stdout);
        }
        return buf.toString("UTF-8");
    }

    @Test
    public void findsTheOpenConnectionAndTheUnendedTransaction() throws Exception {
        String out = printed(new Runnable() {
            public void run() {
                AnalysisLogPro.main(new String[] { "-log=" + log });
            }
        });
        assertTrue(out, out.indexOf("【conn=[" + id(open) + "]】数据库没有关闭，但执行了DB操作。") > -1);
        assertTrue(out, out.indexOf("【conn=[" + id(noEnd) + "]】开始事务后，没有提交事务，或回滚事务！") > -1);
        // An executor that closed normally, with or without a committed transaction, must not
        // appear anywhere in the report.
        assertEquals(out, -1, out.indexOf(id(plain)));
        assertEquals(out, -1, out.indexOf(id(committed)));
        assertTrue(out, out.indexOf("文件中共建立了[4]次数据库连接") > -1);

        String usage = printed(new Runnable() {
            public void run() {
                // A bare path without the -log= prefix, and no arguments at all, are each expected
                // to print the usage line once, which the split below counts as pieces minus one.
                AnalysisLogPro.main(new String[] { log });
                AnalysisLogPro.main(new String[0]);
            }
        });
        assertEquals(2, usage.split("用法：java fd.util.AnalysisLogPro -log=日志文件").length - 1);
    }

    @Test
    public void runReadsTheDaysLogAndItsConnectionFiles() throws Exception {
        // run is pointed at a root holding the day's log at application/<day>/web.log and one
        // <id>.txt per connection under <day>/web/, each holding that executor's hash code.
        String root = tmp.getRoot() + "/logs/";
        new File(root + "application/20261217").mkdirs();
        new File(root + "20261217/web").mkdirs();
        FileHelper.saveBytesToFile(root + "application/20261217/web.log", FileHelper.loadBytesFromFile(log));
        SQLExecutor[] dbs = { open, noEnd, plain, committed };
        for (int i = 0; i < dbs.length; i++) {
            FileHelper.WriteFile(root + "20261217/web/" + id(dbs[i]) + ".txt", String.valueOf(dbs[i].hashCode()));
        }

        AnalysisLogPro as = new AnalysisLogPro();
        as.setLogdir_root(root);
        String out = printed(new Runnable() {
            public void run() {
                as.run("20261217", "w");
            }
        });
        String file = root + "20261217/web/";
        // The open executor's file is reported with one open and no close, while noEnd's file gets
        // only the transaction message because its connection was closed.
        assertTrue(out, out.indexOf(file + id(open) + ".txt数据库释放异常。打开 conn=1,关闭conn=0") > -1);
        assertTrue(out, out.indexOf(file + id(noEnd) + ".txt事务释放异常。") > -1);
        assertEquals(out, -1, out.indexOf(file + id(noEnd) + ".txt数据库释放异常"));
        assertEquals(out, -1, out.indexOf(id(committed)));
    }
}
