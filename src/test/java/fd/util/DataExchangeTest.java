/*
 * Tests DataExchange.impData, which reads a delimited text file into a table: it takes a regex
 * separator, the indices of the fields to use and constant values added to each row, inserts in
 * batches, and returns how many rows it imported. The first test checks which rows arrive and that
 * no connection is left behind; the other two check the exception messages for a short row and for
 * a missing file.
 */
package fd.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fd.commons.helper.FileHelper;
import fd.commons.jdbc.PagingTest;
import fd.commons.jdbc.SQLExecutor;

public class DataExchangeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void importsChosenColumnsPerBatchAndLosesOnlyTheBadRow() throws Exception {
        SQLExecutor db = new SQLExecutor();
        try {
            db.executeDDL("create or replace table t_imp(id int primary key, name varchar(20), src varchar(10))");
            File file = tmp.newFile("fruit.txt");
            // line 2 is blank, line 4 has too few columns, line 5 repeats the key of line 3
            FileHelper.WriteFile(file.getPath(), "1|apple|x\n\n2|pear|y\n3|bad\n2|dup|z\n4|plum|w");

            DataExchange ex = new DataExchange();
            ex.setBatchNums(3);
            // The number of rows in information_schema.processlist is the number of server
            // connections, so equal counts before and after show impData released the connection
            // it used.
            String connected = "select count(*) as n from information_schema.processlist";
            int before = db.execute(connected).getInt(0, "n");
            // Fields 0 and 1 fill id and name and the constant file fills src; the separator is a
            // regex, hence the escaped pipe. Ids 1, 2 and 4 land while the short line and the
            // duplicate key do not, so 3 is returned.
            assertEquals("the duplicate is not counted", 3, ex.impData(file.getPath(), "t_imp", "\\|", new int[] { 0, 1 }, new Object[] { "file" }));
            assertEquals(1, ex.getBatchCount());
            assertEquals("the import closes its connection", before, db.execute(connected).getInt(0, "n"));

            assertEquals("[1, 2, 4]", PagingTest.ids(db.execute("select id from t_imp where src='file' order by id")).toString());
            // The row with id 2 keeps the name pear from its first line, not dup from the repeated
            // key.
            assertEquals(1, db.execute("select count(*) as n from t_imp where name='pear'").getInt(0, "n"));
        } finally {
            db.close();
        }
    }

    @Test
    public void aFailedImportIsReported() throws Exception {
        File file = tmp.newFile("short.txt");
        FileHelper.WriteFile(file.getPath(), "1|apple");
        try {
            // Asking for field 2 of a two-field line makes the import throw a RuntimeException
            // whose message ends with the position reached, 1 for this first line.
            new DataExchange().impData(file.getPath(), "t_imp", "\\|", new int[] { 0, 2 }, new Object[0]);
            fail();
        } catch (RuntimeException e) {
            assertEquals("已经处理到：1", e.getMessage());
        }
    }

    @Test
    public void refusesAMissingFile() {
        try {
            // A path that does not exist fails with a RuntimeException even with empty field and
            // constant arrays.
            new DataExchange().impData(tmp.getRoot().getPath() + "/none.txt", "t_imp", ",", new int[0], new Object[0]);
            fail();
        } catch (RuntimeException e) {
            assertEquals("文件不存在，或者文件是个目录！", e.getMessage());
        }
    }
}
