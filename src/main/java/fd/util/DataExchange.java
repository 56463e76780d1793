/*
 * Loads a delimited text file into a database table, one INSERT row per accepted line. impData
 * reads the file line by line and splits each line into fields. It builds a positional INSERT
 * statement from the first accepted line and queues one parameter list per row. The queued rows go
 * to insertBatch in groups. insertBatch runs each group as a JDBC batch on the shared SQLExecutor
 * and commits it, or falls back to inserting the rows one at a time. The instance keeps batchNums
 * as configuration and batchCount as a running tally across calls, so one object is not meant for
 * concurrent imports.
 */
package fd.util;

import fd.commons.jdbc.SQLExecutor;
import fd.commons.jdbc.SQLExecutorBatchException;
import fd.commons.jdbc.SQLExecutorException;
import fd.commons.jdbc.SqlOperator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Description: 数据交换类。可以将文件的数据批量导入到指定的数据库表中</p>
 */
public class DataExchange
{
    private static final Log logger = LogFactory.getLog(DataExchange.class);

    //批量提交的递个数
    private int batchNums = 1000;
    /**
     * Number of batches that insertBatch committed in one piece on this instance. It is never
     * reset, so it keeps counting across successive impData calls.
     */
    private int batchCount = 0;

    public DataExchange()
    {
    }

    /**
     * 将文本文件中的数据导入到数据库表中。文本文件要求：
     * 1、每行的各列之间用分隔符delim分开
     * 2、每行的列数必须一致。
     * @param fullpathname String 数据文件名（全路径）
     * @param tablename String 目标数据库表名称
     * @param delim String 分隔符
     * @param colsInFile int[] 文件中需要的列（例子{1, 3, 5, 7} 只要第2,4,6,8列的数据！）。
     *                         如果为{} 表示全部要！
     * @param defaultValues Object[] 多余的列内容。（目标表的字段数 - colsInFile的长度！）
     * @return int 导入成功的行数
     */
    public int impData(String fullpathname, String tablename, String delim,
                       int[] colsInFile, Object[] defaultValues)
    {
        // A file or table name shorter than two characters after trimming counts as missing. Empty
        // colsInFile or defaultValues arrays pass this check and are allowed.
        if (fullpathname == null || fullpathname.trim().length() < 2 ||
            tablename == null || tablename.trim().length() < 2 ||
            delim == null || colsInFile == null || defaultValues == null)
        {
            throw new RuntimeException("必须指定文件名（全路径）或者目标表！");
        }

        File file = new File(fullpathname);
        if (!file.exists() || file.isDirectory())
        {
            throw new RuntimeException("文件不存在，或者文件是个目录！");
        }
        int succRowNums = 0; //成功的行数

        BufferedReader reader = null;
        FileReader fr = null;
        SQLExecutor db = null;
        int lineNumber = 0;
        try
        {
            fr = new FileReader(file);
            reader = new BufferedReader(fr);
            // One connection and one transaction serve the whole import. insertBatch commits on
            // this connection after each group, so every flush starts a new unit of work.
            db = new SQLExecutor();
            db.beginTrans();

            List insertParamPool = new ArrayList(); //批量的插入参数
            boolean madeInsertSql = false;
            // The {params} placeholder is filled only once, from the first accepted line. No
            // column list is given, so the values must match the table's columns in count and
            // order.
            String insertSql = new StringBuffer("insert into ").append(tablename).append(" values({params})").
                toString();
            String lineText = null; //行
            int lastLineColNums = -1; //上一行的列数
            //按行处理文本数据映射到各列内容
            while (true)
            {
                lineText = reader.readLine();
                if (lineText == null)
                {
                    break;
                }
                // lineNumber counts every physical line, including blank and rejected lines. The
                // flush test and the error message both use this number.
                lineNumber++;
                lineText = lineText.trim();
                if (lineText.length() < 1) //空行
                {
                    //剩余数据的批量处理
                    if (lineNumber >= batchNums && lineNumber % batchNums == 0)
                    {
                        succRowNums -= insertBatch(db, insertSql, insertParamPool);
                        insertParamPool.clear();
                    }
                    continue;
                }

                // split treats delim as a regular expression. The -1 limit keeps trailing empty
                // fields, so "a,b," with delim "," gives three columns.
                String[] colTextArr = lineText.split(delim, -1);
                // The column count is compared only with the last accepted line, so the first
                // non-blank line fixes the expected width. A line that does not match is logged
                // and skipped, and lastLineColNums stays unchanged.
                if (lastLineColNums != -1 && lastLineColNums != colTextArr.length)
                {
                    logger.error(new StringBuffer().append("  -- 第[").append(lineNumber).append("]行列数:[").
                                 append(colTextArr.length).append("]，与上一行的列数:[").append(lastLineColNums).
                                 append("]不一致！").toString());
                    continue;
                }

                // An empty colsInFile means every column of the line is taken, in file order.
                int size = colsInFile.length;
                if (size < 1)
                {
                    size = colTextArr.length;
                }

                if (!madeInsertSql)
                {
                    //构造批量插入语句。
                    String params = "";
                    // Example: colsInFile {1, 3} with two defaultValues gives four markers. After
                    // the final ", " is cut off, the statement is insert into T values(?, ?, ?,
                    // ?).
                    for (int i = 0; i < size; i++)
                    {
                        params = new StringBuffer(params).append("?, ").toString();
                    }
                    for (int i = 0; i < defaultValues.length; i++)
                    {
                        params = new StringBuffer(params).append("?, ").toString();
                    }
                    params = params.substring(0, params.length() - 2); //去掉最后的逗号
                    insertSql = insertSql.replaceAll("\\{params\\}", params);
                    madeInsertSql = true;
                }

                List rowParams = new ArrayList();
                for (int i = 0; i < size; i++)
                {
                    if (colsInFile.length < 1)
                    {
                        rowParams.add(colTextArr[i]);
                    }
                    else
                    {
                        // Indexes are zero-based. An index past the width of the line throws
                        // ArrayIndexOutOfBoundsException, which ends the whole import through the
                        // catch below.
                        rowParams.add(colTextArr[colsInFile[i]]);
                    }
                }

                for (int i = 0; i < defaultValues.length; i++) //缺省的列内容
                {
                    rowParams.add(defaultValues[i]);
                }

                insertParamPool.add(rowParams);

                if (lineNumber >= batchNums && lineNumber % batchNums == 0)
                {
                    succRowNums -= insertBatch(db, insertSql, insertParamPool);
                    insertParamPool.clear();
                }

                lastLineColNums = colTextArr.length;
                // Counts rows queued; rows that fail in the row-by-row retry of insertBatch are
                // taken off again.
                succRowNums++;
            }
            // Sends the rows still queued once the file ends. Without this step, a file shorter
            // than batchNums would insert nothing.
            if (insertParamPool.size() > 0)
            {
                succRowNums -= insertBatch(db, insertSql, insertParamPool);
            }
        }
        catch (Exception e)
        {
            // The rollback reaches only uncommitted work. Batches already committed in insertBatch
            // stay in the table; the error is logged and rethrown, so no row count is returned.
            if (db != null)
            {
                db.rollback();
            }
            String msg = new StringBuffer().append("已经处理到：").append(lineNumber).toString();
            logger.error(msg, e);
            throw new RuntimeException(msg, e);
        }
        finally
        {
            // The reader, the connection and the FileReader are each closed separately. A failure
            // to close one does not stop the others from closing.
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            } catch (Exception e) {}
            if (db != null)
            {
                db.close();
            }
            try
            {
                if (fr != null)
                {
                    fr.close();
                }
            } catch (Exception e) {}
        }
        return succRowNums;
    }

    /**
     * 批量执行insertSql
     * @param db SQLExecutor 使用的数据库对象
     * @param insertSql String insertSql
     * @param paramPool List
     * @return int 逐行处理时失败的行数
     */
    private int insertBatch(SQLExecutor db, String insertSql, List paramPool)
    {
        // An empty pool does nothing and reports zero failures, so a flush with no rows queued is
        // harmless.
        if (paramPool.size() < 1)
        {
            return 0;
        }
        int failRowNums = 0;
        long startTime = System.currentTimeMillis();

        boolean ok = false;
        try
        {
            // A false result from executeBatch and a thrown SQLExecutorBatchException are both
            // handled as a failed batch.
            ok = db.executeBatch(insertSql, paramPool);
        }
        catch (SQLExecutorBatchException sbex)
        {
            ok = false;
            logger.error("", sbex);
        }
        if (!ok)
        {
            // The rollback drops whatever the failed batch left behind before the row-by-row pass.
            // Each retried row is then committed or rolled back on its own, so the good rows of a
            // failed batch still reach the table.
            db.rollback();
            logger.error("  -- 批量处理失败，下面将进行逐行处理 ... ...");
            // One SqlOperator holds the statement for all the rows. clearParams at the end of each
            // row stops the parameters of one row from piling onto the next.
            SqlOperator dbo = new SqlOperator();
            dbo.addSql(insertSql);
            for (int i = 0; i < paramPool.size(); i++) //逐个数据处理
            {
                String paramS = "";
                List row = (List) paramPool.get(i);
                for (int j = 0; j < row.size(); j++)
                {
                    dbo.addParam(row.get(j));

                    // Builds the failed-row log text, for example "[a], [b], " for a row with two
                    // values.
                    paramS = new StringBuffer(paramS).append("[").append(row.get(j)).append("], ").toString();
                }
                int nums = -1;
                try
                {
                    nums = dbo.execute(db);
                }
                catch (SQLExecutorException sex)
                {
                    nums = -1;
                    logger.error("", sex);
                }
                // A row counts as inserted only when execute reports exactly one affected row. An
                // exception is mapped to -1 and is counted as a failure.
                if (nums != 1)
                {
                    db.rollback();
                    failRowNums++;
                    logger.error(new StringBuffer().append("  -- 处理失败的行为：").append(paramS).toString());
                }
                else
                {
                    db.commit();
                }

                dbo.clearParams();
            }
        }
        else
        {
            long endTime = System.currentTimeMillis();
            batchCount++;
            logger.info(new StringBuffer().append("  -- 第[").append(batchCount).append("]次批量提交。本次耗时：").
                        append(endTime - startTime).append("ms, ").append( (endTime - startTime) / 1000).
                        toString());
            db.commit();
        }
        return failRowNums;
    }

    public int getBatchNums()
    {
        return batchNums;
    }

    public void setBatchNums(int batchNums)
    {
        this.batchNums = batchNums;
    }

    public int getBatchCount()
    {
        return batchCount;
    }
}
