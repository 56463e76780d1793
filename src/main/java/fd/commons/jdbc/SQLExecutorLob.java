/*
 * Runs parameterised insert, update and select statements on the connection of a supplied
 * SQLExecutor and reads or writes Oracle CLOB and BLOB columns. A caller opens a transaction on
 * that executor, queues bind values with addParam, runs insert (which also records the target
 * table), then calls saveLob with a map of key column names to values to fill one large column of
 * that row. Each save first sets the column to an empty LOB, then selects the row FOR UPDATE and
 * streams the data into the returned locator. query reads large columns fully into memory as
 * String or byte[]. Nothing here commits, so the caller commits or rolls back.
 */
package fd.commons.jdbc;

import fd.commons.helper.FileHelper;
import fd.commons.helper.StringHelper;
import fd.util.Assert;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the statement, result set, queued parameters and current table name in instance fields, so
 * one instance runs one statement at a time and its calls must not overlap.
 */
public class SQLExecutorLob {
    private static final Log logger=LogFactory.getLog(SQLExecutorLob.class);
    /**
     * Kept as a field so the finally blocks of insert and query can close it whatever path was
     * taken.
     */
    private PreparedStatement prepStatement = null;

    private ResultSet rs = null;

    /**
     * Bind values queued by addParam, in placeholder order; insert and query clear it in finally,
     * so values must be queued again before every call.
     */
    private List params = null; // 提交最后保存的数据的参数

    // 考虑到一个事务中多次插入
    private List listLobName = null;

    /**
     * Supplies the connection, the auto-commit check and rollback for every operation; the
     * constructor rejects null, so it is never null afterwards.
     */
    private SQLExecutor db = null;

    /**
     * Target of saveClob and saveBlob; set by insert through genTableName or directly by
     * setTableName, and lower-cased when parsed from SQL.
     */
    private String tableName = null;

    public SQLExecutorLob(SQLExecutor db) {
        this.params = new ArrayList();
        this.listLobName = new ArrayList();

        if (db == null) {
            throw new RuntimeException("数据库连接没有建立！");
        }
        this.db = db;
    }

    private void error(String msg) {
        logger.error("-->[lob error] : " + msg);
    }

    // 执行insert或update语句并记录表名，参数在finally中清空
    public void insert(String sql) {
        // Requires an open transaction, since a later saveLob must update the same uncommitted row
        // inside the same transaction.
        if (db.isAutoCommit()) {
            throw new RuntimeException("没有开始DB事务[insert]！");
        }

        try {
            // Parsed before execution so tableName is ready for the saveLob calls that follow; a
            // statement that is neither insert nor update fails here and is rolled back by the
            // catch below.
            genTableName(sql);

            prepStatement = db.getConnection().prepareStatement(sql);
            // Passing null binds any queued CLOB or BLOB objects exactly as they were added.
            this.setPrepStatementParameters(null); // 无lob，所以不会重复设置流

            int nums = prepStatement.executeUpdate();
            // Exactly one affected row is required; zero or several rows roll back, and the
            // exception thrown here is caught below and wrapped again.
            if (nums != 1) {
                db.rollback();
                throw new RuntimeException("初始插入数据失败！nums=" + nums);
            }
        } catch (Exception e) {
            db.rollback();
            error("sql=" + sql);
            throw new RuntimeException(e);
        } finally {
            params.clear();
            try {
                if (prepStatement != null) {
                    prepStatement.close();
                }
                prepStatement = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * 仅限select，返回Result结果集
     * @param sql
     * @return
     */
    public Result query(String sql) {
        // An empty lob-name string means the same as no list at all.
        return query(sql, "");
    }

    /**
     * 带Lob字段的查询:CLOB输出为String，BLOB输出为byte[]
     * 
     * @param sql
     *            String
     * @param lobNames
     *            String
     * @return Result
     */
    public Result query(String sql, String lobNames) {
        // Large columns are found by the runtime type of each value, not from this list.
        if (lobNames == null) {
            lobNames = "";
        }

        try {
            prepStatement = db.getConnection().prepareStatement(sql);
            this.setPrepStatementParameters(null); // 无lob，所以不会重复设置流

            rs = prepStatement.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();

            List rows = new ArrayList();
            while (rs.next()) {
                Map row = new HashMap();
                for (int i = 1; i <= columnCount; i++) {
                    // Map keys are lower-cased column labels, so a column ID is read back as "id".
                    String name = rsmd.getColumnName(i).toLowerCase();
                    Object cell = rs.getObject(i);
                    if (cell instanceof CLOB) {
                        CLOB clob = (CLOB) rs.getClob(i);
                        long clen = clob.length();
                        char[] clobArray = new char[(int) clen];
                        // LOB positions start at 1, so this copies the whole CLOB from its first
                        // character into the array.
                        clob.getChars(1, (int) clen, clobArray);

                        StringBuffer sb = new StringBuffer();
                        sb.append(clobArray);
                        row.put(name, sb.toString());
                    } else if (cell instanceof BLOB) {
                        BLOB blob = (BLOB) rs.getBlob(i);
                        long blen = blob.length();
                        byte[] blobdata = new byte[(int) blen];
                        blob.getBytes(1, (int) blen, blobdata);

                        row.put(name, blobdata);
                    } else {
                        // Non-LOB values are stored as returned by the driver, so their Java types
                        // depend on the column types.
                        row.put(name, rs.getObject(i));
                    }
                }
                rows.add(row);
            }
            // Closing here and again in finally is harmless because the finally block checks for
            // null and ignores close errors.
            prepStatement.close();
            return new Result(rows);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            params.clear();
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
            } catch (Exception e) {
            }
            try {
                if (prepStatement != null) {
                    prepStatement.close();
                }
                prepStatement = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stores a column name in listLobName.
     */
    public void addLobName(String lobName) {
        listLobName.add(lobName);
    }

    public void addParam(Object param) {
        params.add(param);
    }

    public void addParam(int param) {
        // Boxed to Integer so the binder sends it with setInt instead of converting it to a
        // string.
        this.addParam(new Integer(param));
    }

    /**
     * Boxed to Long so the binder sends it with setLong.
     */
    public void addParam(long param) {
        this.addParam(new Long(param));
    }

    /**
     * Splits the trimmed, lower-cased SQL on spaces: for insert the third token is the table, cut
     * before any "(", and for update the second token is the table.
     */
    protected void genTableName(String msql) {
        String sql = msql.toLowerCase().trim();
        String[] tmp = StringHelper.split(sql, " ");
        if ("insert".equals(tmp[0])) {
            if (!"into".equals(tmp[1])) {
                throw new RuntimeException("insert语句不合法！");
            } else {
                // For example, if the third token is "emp(id,name)", loc is 3 and tableName
                // becomes "emp"; for "emp" alone loc is -1 and the token is used as it is.
                String tableNameTemp = tmp[2].trim();
                int loc = tableNameTemp.indexOf("(");
                if (loc > 0) {
                    tableName = tableNameTemp.substring(0, loc).trim();
                } else {
                    tableName = tableNameTemp;
                }
            }
        } else if ("update".equals(tmp[0])) {
            tableName = tmp[1].trim();
        } else {
            throw new RuntimeException("SQL语句不合法，应该是insert或update开头！");
        }

        // An empty token, for instance from two adjacent spaces, leaves an empty table name and is
        // rejected here.
        if (tableName.length() < 1) {
            throw new RuntimeException("insert语句不合法，可能有类似TAB一样的特殊字符！");
        }
    }

    /**
     * @param tableName
     *            the tableName to set
     */
    public void setTableName(String tableName) {
        // Use this when the row was inserted some other way; the name goes into the SQL text
        // unquoted and as given.
        this.tableName = tableName;
    }

    /**
     * insert操作后，在update时候使用此功能
     * 
     * @param ids
     *            Map
     * @param lobName
     *            String
     * @param lobValue
     *            String
     */
    public void saveLob(Map ids, String lobName, String lobValue) {
        // Writes a String as character data via saveClob.
        saveClob(ids, lobName, lobValue);
    }

    /**
     * 
     * @param ids
     *            Map
     * @param lobName
     *            String
     * @param lobValue
     *            byte[]
     */
    public void saveLob(Map ids, String lobName, byte[] lobValue) {
        // Writes binary data via saveBlob.
        saveBlob(ids, lobName, lobValue);
    }

    /**
     * 
     * @param ids
     *            Map
     * @param lobName
     *            String
     * @param filename
     *            String
     */
    public void saveBlob(Map ids, String lobName, String filename)
            throws IOException {
        // The whole file is loaded into memory before the save begins.
        byte[] bfileData = FileHelper.loadBytesFromFile(filename);
        saveBlob(ids, lobName, bfileData);
    }

    /**
     * 
     * @param ids
     *            Map
     * @param lobName
     *            String
     * @param lobValue
     *            String
     */
    protected void saveClob(Map ids, String lobName, String lobValue) {
        // Requires a column name and at least one key entry; with an empty key map no WHERE
        // condition could be built.
        Assert.hasText(lobName, "字段名不能空！");
        Assert.notEmpty(ids, "主键不能为空！");

        PreparedStatement ps = null;
        ResultSet rs = null;
        Writer outStream = null;

        // The row lock taken by SELECT ... FOR UPDATE lasts only for the transaction, so
        // auto-commit must be off.
        if (db.isAutoCommit()) {
            throw new RuntimeException("没有开始DB事务[save]！");
        }

        if (this.tableName == null) {
            throw new RuntimeException("表名为空，可能是没有提前调用setTableName！");
        }

        try {
            // Three statements share one WHERE clause: the locking select, the update that resets
            // the column, and an update with a LOB placeholder.
            String fsql = "select " + lobName + " from " + this.tableName
                    + " where ";
            String usqlinit = "update " + this.tableName + " set " + lobName
                    + "=" + INIT_CLOB + " where ";
            String usql = "update " + this.tableName + " set " + lobName
                    + "=? where ";

            // 生成where部分
            List idValues = new ArrayList(3);
            Set params = ids.entrySet();
            // Conditions and idValues are built in the same loop, so placeholder order always
            // matches value order whatever order the map iterates in.
            for (Iterator it = params.iterator(); it.hasNext();) {
                Map.Entry param = (Map.Entry) it.next();

                String name = (String) param.getKey();
                Object value = param.getValue();
                fsql = fsql + name + "=? and ";
                usqlinit = usqlinit + name + "=? and ";
                usql = usql + name + "=? and ";

                idValues.add(value);
            }
            // Drops the trailing " and " (five characters); with keys id and type this yields
            // "select content from t where id=? and type=? for update".
            fsql = fsql.substring(0, fsql.length() - 5) + " for update";
            usqlinit = usqlinit.substring(0, usqlinit.length() - 5);
            usql = usql.substring(0, usql.length() - 5);

            // 第1步把大字段初始化为空
            ps = db.getConnection().prepareStatement(usqlinit);
            // Key values bind from position 1 because the reset statement has no other
            // placeholders.
            this.setpsParameters(ps, idValues, 1); // 其他参数

            int nums = ps.executeUpdate();
            // The keys must match exactly one row; zero or several rows roll back the transaction.
            if (nums != 1) {
                db.rollback();
                error("保存CLOB数据失败：把大字段数据初始化为空！sql=" + usql);
                throw new RuntimeException("保存CLOB数据失败：把大字段数据初始化为空！");
            }
            ps.close();

            // 第2步锁定记录并获得大字段对象
            ps = db.getConnection().prepareStatement(fsql);
            this.setpsParameters(ps, idValues, 1); // 其他参数

            rs = ps.executeQuery();
            if (rs.next()) {
                Object objClob = rs.getClob(1);
                // The writer is obtained through AppServerLobSupport from the locator object as
                // returned by the driver.
                outStream = AppServerLobSupport.getWriterOnClob(objClob);

                char[] c = lobValue.toCharArray();
                outStream.write(c, 0, c.length);
                // Flush pushes buffered characters into the CLOB before the writer is closed in
                // finally.
                outStream.flush();
            } else { // 无法定位数据，或原来没有这条数据
                // No row matched the keys, for example because the insert ran in a different
                // transaction or failed.
                db.rollback();
                error("保存CLOB数据失败：无法定位数据！sql=" + fsql);
                throw new RuntimeException("保存CLOB数据失败：无法定位数据！");
            }

        } catch (Exception se) {
            // Every failure, including the explicit ones above, rolls back and is rethrown
            // unchecked, so the caller's whole transaction is lost.
            db.rollback();
            throw new RuntimeException(se);
        } finally {
            try {
                // The writer is closed before the result set and statement it came from.
                if (outStream != null) {
                    outStream.close();
                }
                outStream = null;
            } catch (Exception e) {
            }
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
            } catch (Exception e) {
            }
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * 
     * @param ids
     *            Map
     * @param lobName
     *            String
     * @param lobValue
     *            byte[]
     */
    protected void saveBlob(Map ids, String lobName, byte[] lobValue) {
        // Same steps as saveClob, but it writes bytes and resets the column with EMPTY_BLOB().
        Assert.hasText(lobName, "字段名不能空！");
        Assert.notEmpty(ids, "主键不能为空！");

        PreparedStatement ps = null;
        ResultSet rs = null;
        OutputStream outStream = null;

        if (db.isAutoCommit()) {
            throw new RuntimeException("没有开始DB事务[save]！");
        }

        if (this.tableName == null) {
            throw new RuntimeException("表名为空，可能是没有提前调用setTableName！");
        }

        try {
            String fsql = "select " + lobName + " from " + this.tableName
                    + " where ";
            // INIT_BLOB is SQL text placed straight into the statement, not a bind value.
            String usqlinit = "update " + this.tableName + " set " + lobName
                    + "=" + INIT_BLOB + " where ";
            String usql = "update " + this.tableName + " set " + lobName
                    + "=? where ";

            List idValues = new ArrayList(3);
            // 生成where部分
            Set params = ids.entrySet();
            for (Iterator it = params.iterator(); it.hasNext();) {
                Map.Entry param = (Map.Entry) it.next();

                String name = (String) param.getKey();
                Object value = param.getValue();
                fsql = fsql + name + "=? and ";
                usqlinit = usqlinit + name + "=? and ";
                usql = usql + name + "=? and ";

                idValues.add(value);
            }
            // Removes the final " and " and adds the row lock, as in saveClob.
            fsql = fsql.substring(0, fsql.length() - 5) + " for update";
            usqlinit = usqlinit.substring(0, usqlinit.length() - 5);
            usql = usql.substring(0, usql.length() - 5);

            // 第1步把大字段初始化为空
            ps = db.getConnection().prepareStatement(usqlinit);
            this.setpsParameters(ps, idValues, 1); // 其他参数

            int nums = ps.executeUpdate();
            if (nums != 1) {
                db.rollback();
                error("保存BLOB数据失败：把二进制大字段数据初始化为空！sql=" + usql);
                throw new RuntimeException("保存BLOB数据失败：把二进制大字段数据初始化为空！");
            }
            ps.close();

            // 第2步锁定记录并获得大字段对象
            ps = db.getConnection().prepareStatement(fsql);
            // Must run after the reset so the selected locator refers to the empty BLOB that is
            // about to be filled.
            this.setpsParameters(ps, idValues, 1); // 其他参数
            rs = ps.executeQuery();
            if (rs.next()) {
                Object objBlob = rs.getBlob(1);
                outStream = AppServerLobSupport
                        .getOutputStreamOnBlob(objBlob);

                // The whole array is written in a single call; an empty array leaves the column as
                // an empty BLOB.
                outStream.write(lobValue, 0, lobValue.length);
                outStream.flush();
            } else { // 无法定位数据，或原来没有这条数据
                db.rollback();
                error("保存BLOB二进制数据失败：无法定位数据！sql=" + fsql);
                throw new RuntimeException("保存BLOB二进制数据失败：无法定位数据！");
            }

        } catch (Exception se) {
            // Any failure rolls back the transaction before being rethrown.
            db.rollback();
            throw new RuntimeException(se);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
                outStream = null;
            } catch (Exception e) {
            }
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
            } catch (Exception e) {
            }
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * 
     * @throws SQLException
     */
    private void setPrepStatementParameters(Object lobOverride)
            throws SQLException {
        // Binds the queued params to prepStatement at positions 1 to n; when lobOverride is
        // non-null it replaces the value bound for every CLOB or BLOB parameter.
        for (int i = 0; i < params.size(); i++) {
            Object param = params.get(i);

            // Checks run in this order, and any type not listed, such as Double or Date, is bound
            // as its toString() text.
            if (param instanceof Integer) {
                int value = ((Integer) param).intValue();
                this.prepStatement.setInt(i + 1, value);
            } else if (param instanceof Short) {
                short sh = ((Short) param).shortValue();
                this.prepStatement.setShort(i + 1, sh);
            } else if (param instanceof String) {
                String s = (String) param;
                this.prepStatement.setString(i + 1, s);
            } else if (param instanceof java.math.BigDecimal) {
                BigDecimal d = (BigDecimal) param;
                this.prepStatement.setBigDecimal(i + 1, d);
            } else if (param instanceof oracle.sql.CLOB) {
                if (lobOverride == null) {
                    this.prepStatement.setClob(i + 1, (oracle.sql.CLOB) param);
                } else {
                    this.prepStatement.setClob(i + 1, (oracle.sql.CLOB) lobOverride);
                }
            } else if (param instanceof oracle.sql.BLOB) {
                if (lobOverride == null) {
                    this.prepStatement.setBlob(i + 1, (oracle.sql.BLOB) param);
                } else {
                    this.prepStatement.setBlob(i + 1, (oracle.sql.BLOB) lobOverride);
                }
            } else if (param instanceof Long) {
                long l = ((Long) param).longValue();
                this.prepStatement.setLong(i + 1, l);
            } else if (param == null) {
                // A null value is sent as a VARCHAR-typed null.
                this.prepStatement.setNull(i + 1, Types.VARCHAR);
            } else { // 其他一律转为String类型，方便使用
                this.prepStatement.setString(i + 1, param.toString());
            }
        }
    }

    /**
     * 主要使用为了where后面的条件部分
     * 
     * @param ps
     *            PreparedStatement
     * @param paramValues
     *            List
     * @throws SQLException
     */
    private void setpsParameters(PreparedStatement ps, List paramValues,
            int psInitLoc) throws SQLException {
        // Positions are 1-based: with psInitLoc 1 and two values, binding uses positions 1 and 2;
        // a larger start leaves room for placeholders that come before the key values.
        if (psInitLoc < 1) {
            throw new RuntimeException("系统异常：参数不正确！");
        }

        for (int i = 0; i < paramValues.size(); i++) {
            Object param = paramValues.get(i);

            // LOB objects have no branch here and would be bound as their toString() text; only
            // key values are passed in.
            if (param instanceof Integer) {
                int value = ((Integer) param).intValue();
                ps.setInt(i + psInitLoc, value);
            } else if (param instanceof Short) {
                short sh = ((Short) param).shortValue();
                ps.setShort(i + psInitLoc, sh);
            } else if (param instanceof String) {
                String s = (String) param;
                ps.setString(i + psInitLoc, s);
            } else if (param instanceof java.math.BigDecimal) {
                BigDecimal d = (BigDecimal) param;
                ps.setBigDecimal(i + psInitLoc, d);
            } else if (param instanceof Long) {
                long l = ((Long) param).longValue();
                ps.setLong(i + psInitLoc, l);
            } else if (param == null) {
                ps.setNull(i + psInitLoc, Types.VARCHAR);
            } else { // 其他一律转为String类型，方便使用
                ps.setString(i + psInitLoc, param.toString());
            }
        }
    }

    /**
     * Oracle function text placed into the reset statement so the column gets an empty locator
     * that can then be written through.
     */
    public static final String INIT_CLOB = "EMPTY_CLOB()";

    public static final String INIT_BLOB = "EMPTY_BLOB()";

    /**
     * Carries out the same insert, lock and write steps by hand on a table called testclob: insert
     * with an empty CLOB, select it FOR UPDATE, write into the locator with putString, update with
     * that CLOB, then commit.
     */
    private static void testClobInsert() {
        SQLExecutor db = null;
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int i = -1;
        try {
            // ///////////////////////// 以下开始大字段处理 begin
            String name = "xxx";

            db = new SQLExecutor();
            db.beginTrans();
            conn = db.getConnection();
            ps = conn.prepareStatement("insert into testclob values(?, ?)");
            i = 1;
            ps.setString(i++, name);
            // The row must exist with an empty CLOB before a locator can be selected and written
            // to.
            ps.setClob(i++, CLOB.empty_lob());
            int nums = ps.executeUpdate();
            if (nums != 1) {
                throw new RuntimeException("保存数据失败！[阶段为1]");
            }

            ps.close();

            // 然后再更新数据 -------------------------------------------------

            ps = conn.prepareStatement("select content from testclob where name=? for update ");
            ps.setString(1, name);

            rs = ps.executeQuery();
            if (!rs.next()) {
                throw new RuntimeException("保存数据失败！[阶段为2]");
            }
            CLOB clob = (CLOB) rs.getClob(1);
            clob
                    .putString(1,
                            "塑料袋飓风斯大林附件 2343 SDF 动力科技飞速！");

            ps.close();

            ps = conn
                    .prepareStatement(" update testclob set content=? where name=? ");
            // Binds the modified locator back into the row before committing.
            ps.setClob(1, clob);
            ps.setString(2, name);
            // 执行处理:正常情况下，返回值实际上就是修改的记录数量
            nums = ps.executeUpdate();
            if (nums != 1) {
                throw new RuntimeException("保存数据失败！[阶段为3]");
            }
            ps.close();

            db.commit();
            // ///////////////////////// 以上开始大字段处理 end
        } catch (Exception e) {
            // Any failure in the steps above undoes all three statements.
            db.rollback();
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
            } catch (Exception e) {
            }
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (Exception e) {
            }
            // Closing the executor happens after the statement and result set have been closed.
            if (db != null) {
                db.close();
            }
        }
    }

    public static void main(String[] arg) {
    }
}
