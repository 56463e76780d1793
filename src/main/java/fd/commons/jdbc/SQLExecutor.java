/*
 * Wraps one JDBC connection per instance, configured from dbinfo.properties keys that all end in
 * the same suffix, and runs SQL on it. Callers queue positional values with addParam, then call
 * execute, find or the paging variants, which bind the queued values in order and clear them in a
 * finally block whether the run succeeds or fails. Prepared statements are cached per SQL text in
 * sqlPool until close, and select results come back as a Result built from a list of maps or of
 * object arrays. Paging wraps the query in Oracle, MySQL or DB2 specific SQL, and beginTrans,
 * commit and rollback drive transactions on the same connection.
 */
package fd.commons.jdbc;

import fd.commons.helper.StringHelper;
import fd.commons.web.filters.BizTraceFilter;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数据库连接核心类
 */
public class SQLExecutor {
    private final static Log logger = LogFactory.getLog(SQLExecutor.class);

    /**
     * Levels for SQL_SHOW_LEVEL: selects are traced at 1 and 2, other statements at 2 and 3, and
     * 4, 5 and 6 trace only statements starting with insert, update or delete. -1 traces
     * connection open, reuse and close messages but no SQL; those messages also appear at levels 2
     * through 6.
     */
    public static final int SQL_SHOW_ONLYONOFF = -1; //仅显示on、off信息
    public static final int SQL_SHOW_CLOSE = 0; //不显示
    public static final int SQL_SHOW_ONLYSELECT = 1; //仅显示select语句
    public static final int SQL_SHOW_ALL = 2; //显示所有sql信息
    public static final int SQL_SHOW_ONLYCUD = 3; //仅显示Create Update Delete语句
    public static final int SQL_SHOW_ONLYINSERT = 4; //仅显示Insert语句
    public static final int SQL_SHOW_ONLYUPDATE = 5; //仅显示Update语句
    public static final int SQL_SHOW_ONLYDELETE = 6; //仅显示Delete语句

    /**
     * Values read from connect_switch: genConnection uses DriverManager for 0, a JNDI DataSource
     * lookup for 1, and DataSourceSingleton for 2.
     */
    public static final int CONNECTSWITCH_JDBC = 0; //采用基于JDBC API方式建立数据库连接
    public static final int CONNECTSWITCH_JNDI = 1; //采用基于JNDI方式建立数据库连接
    public static final int CONNECTSWITCH_C3P0 = 2; //采用C3P0的连接缓冲池建立数据库连接

    /**
     * Codes read from the dbtype key. Paging, and getTableMeta without its own SQL, handle only
     * DBTYPE_ORACLE, DBTYPE_MYSQL, DBTYPE_DB2v1 and DBTYPE_DB2v2; any other code makes them throw
     * SQLExecutorException.
     */
    public static final int DBTYPE_ORACLE = 10; //Oracle
    public static final int DBTYPE_DB2v1 = 28;
    public static final int DBTYPE_DB2v2 = 29;
    public static final int DBTYPE_MSSQL = 30; //MS SQL Server
    public static final int DBTYPE_MSACCESS = 37; //MS Access
    public static final int DBTYPE_PGSQL = 40; //PostgreSQL
    public static final int DBTYPE_MYSQL = 53; //MySQL
    public static final int DBTYPE_POINTBASE = 60; //PointBase数据库
    public static final int DBTYPE_SYBASE1253 = 71253; //Sybase 12.5.3
    public static final int DBTYPE_SYBASE155 = 7155; //Sybase 15.5数据库

    public static final int ANOTHER_DB = 2;

    /**
     * Suffix appended to every property key read by init, and also passed to DataSourceSingleton
     * so a pooled connection matches the same configuration.
     */
    private String propSuffix = null;
    /**
     * Set in genConnection to "id" plus this object's hash code, and used to tag trace output.
     */
    private String ID = null; //连接标识

    protected Connection conn = null;
    /**
     * Statement last taken from or added to sqlPool by execute; the pool entry owns it and only
     * close() closes it.
     */
    private PreparedStatement prepStatement = null;

    private boolean autoCommit = true; //是否自动提交
    /**
     * -1 until beginTrans sets it to 0; each commit or rollback made while autoCommit is false
     * adds one.
     */
    private int finishTrans = -1; //事务结束次数。0＝从没提交或回滚过；正数：结束的事务数
    /**
     * Positional values for the next execute call; index 0 binds to the first "?". init creates
     * it, so every constructor has it ready before any addParam.
     */
    protected List params = null;
    /**
     * Applied with setMaxRows only on the path of execute where isOracle is false and the
     * statement is not a select.
     */
    private int maxRows = 200;

    /**
     * Maps the SQL text, after any charset conversion, to an SQLStmtPool holding its prepared
     * statement, so a repeated SQL reuses one statement for the life of this object.
     */
    private final Map sqlPool = new HashMap(); //sql语句缓冲池
    private int numRecordsUpdated = 0;
    /**
     * Total rows found by the count query in execute(sql, begin, end); find does not run a count
     * and leaves it unchanged.
     */
    private int counts = 0; //通过Page查询时的符合条件的总记录数

    /**
     * Read only in execute: while it is true, every statement goes through the select or update
     * branch with tracing and timing.
     */
    boolean isOracle = true; //是否为Oracle数据库操作

    private int SQL_SHOW_LEVEL = 0; //SQL打印级别
    private int console = 0;
    /**
     * executeStatement runs only when this is 1.
     */
    protected int statement = 0; //"是否允许直接执行sql语句"
    protected int show_conn_time = 0; //是否显示建立连接的时间
    /**
     * 1 times selects, 2 times updates, 3 times both; a duration is logged only when it is above
     * longtime_sql milliseconds.
     */
    protected int show_sql_time = 0; //是否显示执行SQL的时间

    protected int longtime_sql = 10000; //超过此时间则显示
    /**
     * Negative means no limit; genResultSet and genResultSetFast stop reading once this many rows
     * are collected.
     */
    protected int max_result_rows = -1; //当返回结果行数大于此值时，截断结果
    /**
     * Passed to setFetchSize only when execute is called with genFastResult true.
     */
    private int fetch_size = 200; //当ResultSet的执行语句时，优化服务器通信的流量

    /**
     * When on, SQL text and String parameters are converted from appCharset to dbCharset before
     * use, and String results are converted back the other way.
     */
    private boolean needDealCharset = false; //是否需要进行字符集转换
    private String dbCharset = null; //DB的字符集
    private String appCharset = null; //应用的字符集

    private int dbtype = DBTYPE_ORACLE;
    /**
     * -2 until init reads connect_switch; a value other than 0, 1 or 2 leaves genConnection
     * without a connection.
     */
    private int connectSwitch = -2;
    private String connURL;
    private String driverClass;
    private String dbuser;
    private String dbpasswd;
    private String jndiName;

    /**
     * Reads every setting from DBInitProperty with the key name plus db, so db "2" reads console2,
     * dbtype2 and so on. It must run before genConnection, which depends on connectSwitch and the
     * connection settings. Only the settings for the chosen connect_switch are read; the pool
     * option needs none here.
     */
    private void init(String db) {
        propSuffix = db;

        console = DBInitProperty.getInt("console" + db, 0);
        // Only 0 and 1 are accepted; the trace methods choose their log prefix from this value.
        if(console < 0 || console > 1) {
            throw new RuntimeException("不合法的配置参数！");
        }

        fetch_size = DBInitProperty.getInt("fetch_size" + db, 200);
        dbtype = DBInitProperty.getInt("dbtype" + db, DBTYPE_ORACLE);

        connectSwitch = DBInitProperty.getInt("connect_switch" + db, CONNECTSWITCH_JDBC);
        if(connectSwitch == CONNECTSWITCH_JDBC) {
            connURL = DBInitProperty.getString("conn_url" + db, "");
            driverClass = DBInitProperty.getString("driver_class" + db, "");
            dbuser = DBInitProperty.getString("dbuser" + db, "");
            dbpasswd = DBInitProperty.getString("dbpasswd" + db, "");
        } else if(connectSwitch == CONNECTSWITCH_JNDI) { //打开JNDI连接池
            jndiName = DBInitProperty.getString("pjdbcjndi" + db, "");
        }
        //connectSwitch＝2，则采用C3P0的连接缓冲池，不需要设置别的任何参数

        params = new ArrayList(5);

        // The default level is 1, so selects are traced unless sql_debug says otherwise.
        SQL_SHOW_LEVEL = DBInitProperty.getInt("sql_debug" + db, SQL_SHOW_ONLYSELECT);
        show_conn_time = DBInitProperty.getInt("show_conn_time" + db, 0);
        show_sql_time = DBInitProperty.getInt("show_sql_time" + db, 0);
        longtime_sql = DBInitProperty.getInt("longtime_sql" + db, 10000);
        max_result_rows = DBInitProperty.getInt("max_result_rows" + db, -1);
        statement = DBInitProperty.getInt("statement" + db, 0);

        // Only the value 1 turns charset conversion on; any other number leaves it off.
        int tempNeedDealCharset = DBInitProperty.getInt("do_charset" + db, 0);
        if(tempNeedDealCharset == 1) {
            needDealCharset = true;
        } else {
            needDealCharset = false;
        }
        dbCharset = DBInitProperty.getString("db_charset" + db, "");
        appCharset = DBInitProperty.getString("app_charset" + db, "");
    }

    /**
     * 本构造方法相当于调用，SQLExecutor("")，即默认dbinfo.properties原始文件中的参数
     */
    public SQLExecutor() {
        this("");
    }

    /**
     * 根据入参的不同，通过数据后缀区分生产某个数据库的连接对象；
     * 该方法主要是入参可以通过dbinfo.properties原始文件的定义，不至于生产的链接对象在不同的dbinfo之间混淆
     * @param db dbinfo.properties中的后缀
     */
    public SQLExecutor(String db) {
        // Connects at once, so a connection failure surfaces from the constructor as
        // SQLExecutorException.
        init(db);
        genConnection();
    }

    /**
     * 通过不同的入参申明生产不同的链接对象
     * @param db int 默认dbinfo.properties中定义的数据库顺序号
     */
    public SQLExecutor(int db) {
        // The int becomes the key suffix, so 2 reads the same keys as "2".
        this(String.valueOf(db));
    }

    /**
     * 用于生产不需要马上连接的连接对象
     * @param lazyConnected boolean 为true时不马上建立连接
     * @param db String dbinfo.properties后缀
     */
    public SQLExecutor(boolean lazyConnected, String db) {
        init(db);
        // With lazyConnected true, conn stays null until makeConnection is called, and execute and
        // the transaction methods need it set.
        if(!lazyConnected) {
            genConnection();
        }
    }

    /**
     * 连接对象不需要马上连接
     * @param lazyConnected boolean
     */
    public SQLExecutor(boolean lazyConnected) {
        this(lazyConnected, "");
    }

    /**
     * 生产不需要马上连接的连接对象
     * @param lazyConnected boolean
     * @param db int 默认dbinfo.properties中定义的数据库顺序号
     */
    public SQLExecutor(boolean lazyConnected, int db) {
        this(lazyConnected, String.valueOf(db));
    }

    /**
     * 设置连接对象在执行过程中的打印等级，
     * 仅当第二个参数isShow为true时，才按第一个参数设置打印等级
     * @param show_level int 我们程序中定义的数据库打印常量
     * @param isShow boolean 是否使用show_level
     * @param db String dbinfo.properties中的数据库后缀参数
     */
    public SQLExecutor(int show_level, boolean isShow, String db) {
        init(db);

        // Applied after init has read sql_debug, so the argument overrides the configured level.
        if(isShow) { //按要求的打印信息
            SQL_SHOW_LEVEL = show_level;
        }
        genConnection();
    }

    /**
     * 设置连接对象在执行过程中的打印等级
     * @param show_level int 打印级别
     * @param isShow boolean 是否使用show_level
     */
    public SQLExecutor(int show_level, boolean isShow) {
        this(show_level, isShow, "");
    }

    /**
     * 设置连接对象在执行过程中的打印等级
     * @param show_level int 我们程序中定义的数据库打印常量
     * @param isShow boolean 是否使用show_level
     * @param db int dbinfo.properties中的数据库顺序号
     */
    public SQLExecutor(int show_level, boolean isShow, int db) {
        this(show_level, isShow, String.valueOf(db));
    }

    public int getDBType() {
        return this.dbtype;
    }

    /**
     * Opens the connection for a lazily built instance; on an instance that already has one it
     * reuses it and sets auto-commit back to true.
     */
    public void makeConnection() {
        genConnection();
    }

    /**
     * Called from finally blocks so each run starts with an empty queue.
     */
    private void clearParams() {
        params.clear();
    }

    public void setSQL_SHOW_LEVEL(int level) {
        SQL_SHOW_LEVEL = level;
    }

    public int getSQL_SHOW_LEVEL() {
        return this.SQL_SHOW_LEVEL;
    }

    public int getConnectSwitch() {
        return this.connectSwitch;
    }

    /**
     * Returns the live list, so values added to it are bound by the next execute.
     */
    public List getParams() {
        return params;
    }

    /**
     * null until genConnection runs, for example on a lazily built instance.
     */
    public Connection getConnection() {
        return this.conn;
    }

    /**
     * Creates the connection only once per instance and reuses it afterwards. Connection time is
     * measured and traced only when show_conn_time is 1. Any failure while connecting is rethrown
     * as SQLExecutorException naming connURL, which is set only for JDBC connections.
     */
    private Connection genConnection() {
        if(conn == null) { //如果连接不为null,则不再重新创建连接
            try {
                ID = "id" + this.hashCode();
                long ds_start = 0L; //定义连接开始时间
                long ds_end = 0L; //定义连接结束时间

                if(this.connectSwitch == CONNECTSWITCH_JDBC) {
                    if(this.show_conn_time == 1) {
                        ds_start = System.currentTimeMillis();
                    }
                    // Loads the driver class by name so it can register with DriverManager before
                    // the connection is requested.
                    Class.forName(driverClass);
                    conn = DriverManager.getConnection(connURL, dbuser, dbpasswd);
                    if(this.show_conn_time == 1) {
                        ds_end = System.currentTimeMillis();
                        long et = ds_end - ds_start; //建立连接时间
                        trace("-->conn=" + ID + " [Makeup conntion time:" + et + "ms]");
                    }
                } else if(this.connectSwitch == CONNECTSWITCH_JNDI) {
                    if(this.show_conn_time == 1) {
                        ds_start = System.currentTimeMillis();
                    }
                    InitialContext initialcontext = new InitialContext();
                    DataSource ds = (DataSource) initialcontext.lookup(jndiName);
                    conn = ds.getConnection();
                    if(this.show_conn_time == 1) {
                        ds_end = System.currentTimeMillis();
                        long et = ds_end - ds_start; //建立连接时间
                        trace("-->conn=" + ID + " [Makeup conntion time:" + et + "ms]");
                    }
                } else if(this.connectSwitch == CONNECTSWITCH_C3P0) {
                    if(this.show_conn_time == 1) {
                        ds_start = System.currentTimeMillis();
                    }
                    DataSourceSingleton ds = DataSourceSingleton.getInstance();
                    // The pool is chosen by the same suffix as the other settings.
                    conn = ds.getConnection(propSuffix);
                    if(this.show_conn_time == 1) {
                        ds_end = System.currentTimeMillis();
                        long et = ds_end - ds_start; //建立连接时间
                        trace("-->conn=" + ID + " [Makeup conntion time:" + et + "ms]");
                    }
                }
                if(null != conn) {
                    if(SQL_SHOW_LEVEL > SQL_SHOW_ONLYSELECT || SQL_SHOW_LEVEL == SQL_SHOW_ONLYONOFF) {
                        trace(">新conn=[" + ID + "]." + conn.getAutoCommit());
                    }
                }

                // Every new connection starts in auto-commit mode; when connectSwitch matched none
                // of the branches, conn is still null here and this call lands in the catch below.
                conn.setAutoCommit(true);

                return conn;
            } catch(Exception e) {
                throw new SQLExecutorException("connected [" + this.connURL + "] fail!", e);
            }
        } else {
            try {
                if(SQL_SHOW_LEVEL > SQL_SHOW_ONLYSELECT || SQL_SHOW_LEVEL == SQL_SHOW_ONLYONOFF) {
                    trace(">使用conn=[" + ID + "]. 原事务=" + conn.getAutoCommit());
                }
                // A reused connection is also put back into auto-commit; errors here are only
                // traced, and the existing connection is still returned.
                conn.setAutoCommit(true);
            } catch(Exception e) {
                trace(e);
            }
            return conn;
        }
    }

    public int getNumRecordsUpdated() {
        return numRecordsUpdated;
    }

    public int getCounts() {
        return counts;
    }

    /**
     * 根据查询SQL生成统计总记录数的SQL
     * @param sql String
     * @return String
     */
    private String genCountsSQL(String sql) {
        // Builds the count query from the text after the first " FROM", found on an upper-cased
        // copy. Example: "select a, b from t where x = ?" becomes "SELECT COUNT(*) as COUNTS FROM
        // t where x = ?", keeping the WHERE clause and its "?" so the same parameters still apply.
        // The original text is the one cut, so literals keep their case.
        sql = sql.trim();
        String tmp_sql = sql.toUpperCase();

        // Anything not starting with "SELECT " after trimming, in any case, is refused, since the
        // rewrite expects a select list followed by FROM.
        if(!tmp_sql.startsWith("SELECT ")) {
            throw new SQLExecutorException("not regular sql!");
        }

        StringBuffer buf = new StringBuffer("SELECT COUNT(*) as COUNTS FROM");
        return buf.append(sql.substring(tmp_sql.indexOf(" FROM") + 5)).toString();
    }

    /**
     * Pages without a count query: the page total is set to 999999999 so the page treats the
     * result as unbounded, and counts keeps its previous value.
     */
    public Result find(String sql, final Page page) {
        int begin = page.getBeginOfPage();
        int end = page.getEndOfPage();

        Result rs = find(sql, begin, end);
        page.setTotalSize(999999999); /*直接传过来一个很大数，代表无限大*/
        rs.setPage(page);
        return rs;
    }

    /**
     * Wraps sql in the database's paging SQL and appends the page bounds after any values already
     * queued, because the paging placeholders come after the query's own. Example with begin 20
     * and end 30: Oracle binds 30 then 20 for rownum <= 30 and rownum_ > 20, MySQL binds 20 and 10
     * for limit 20,10, and DB2v2 binds 20 and 30 for between 21 and 30; each gives rows 21 to 30.
     */
    public Result find(String sql, int begin, int end) {
        sql = getLimitString(sql, true);
        if(dbtype == DBTYPE_ORACLE) {
            addParam(end);
            addParam(begin);
        } else if(dbtype == DBTYPE_MYSQL) {
            addParam(begin);
            addParam(end - begin);
        } else if(dbtype == DBTYPE_DB2v1) {
            // DB2v1 uses no placeholders for the bounds; the markers written by getLimitString are
            // replaced with the numbers as text.
            sql = StringHelper.replace(sql, "db2_key_limit", end);
            sql = StringHelper.replace(sql, "db2_key_offset", begin);
        } else if(dbtype == DBTYPE_DB2v2) {
            addParam(begin);
            addParam(end);
        } else {
            throw new SQLExecutorException("Unsurport db type : [" + dbtype + "]!");
        }

        return execute(sql);
    }

    /**
     * 批量参数执行
     */
    public boolean executeBatch(String psql, List params) {
        // A statement shorter than 10 characters after trimming, or an empty list of rows, is
        // refused before anything is prepared.
        if(psql == null || psql.trim().length() < 10 || params == null || params.size() < 1) {
            throw new SQLExecutorException("参数不能为空！");
        }
        String sql = null;
        if(needDealCharset) {
            sql = StringHelper.convertCharset(psql, appCharset, dbCharset);
        } else {
            sql = psql;
        }

        PreparedStatement t_pstmt = null;
        try {
            // A fresh statement is prepared for each batch and closed in finally; batches do not
            // go through sqlPool.
            t_pstmt = conn.prepareStatement(sql);
            for(int i = 0; i < params.size(); i++) {
                setPrepStatementParameters(t_pstmt, (List) params.get(i));
                t_pstmt.addBatch();
            }

            int[] nums = t_pstmt.executeBatch();
            // Success means the driver reported one count per row; the counts themselves are not
            // checked, so rows that changed nothing still count.
            if(nums.length == params.size()) {
                return true;
            } else {
                return false;
            }
        } catch(Exception e) {
            // Builds an error dump of the SQL and every row's values, logs it, and rethrows as
            // SQLExecutorBatchException.
            StringBuffer sbEx = new StringBuffer(64);
            sbEx.append("------------ executeBatch SQLException ------------\n");

            sbEx.append("sql  :").append(sql).append("\n");
            sbEx.append("param:\n");
            // 参数回显
            for(int i = 0; i < params.size(); i++) {
                sbEx.append("[").append(i).append("]:");
                List row = (List) params.get(i);
                for(int j = 0; j < row.size(); j++) {
                    sbEx.append("[").append(row.get(j)).append("], ");
                }
                sbEx.append("\n");
            }

            trace(sbEx.toString(), true);
            throw new SQLExecutorBatchException(e.getMessage() + "\nSQL Failed: " + sql, e);
        } finally {
            try {
                if(t_pstmt != null) {
                    t_pstmt.close();
                }
                t_pstmt = null;
            } catch(Exception e) {}

            // Clears the values queued with addParam, not the list passed in.
            clearParams();
        }
    }

    /**
     * Like find(sql, page), but the page total is the real row count from the count query.
     */
    public Result execute(String sql, Page page) {
        int begin = page.getBeginOfPage();
        int end = page.getEndOfPage();

        Result rs = execute(sql, begin, end);
        page.setTotalSize(counts);
        rs.setPage(page);
        return rs;
    }

    /**
     * Runs two queries: a count built by genCountsSQL with the queued values, then the paged
     * query. tmp_params keeps a copy because execute clears params after the count query; the copy
     * is queued again before the page bounds. Example: one queued value 7 with Oracle, begin 0 and
     * end 10 binds 7, 10, 0.
     */
    public Result execute(String sql, int begin, int end) {
        List tmp_params = new ArrayList();
        tmp_params.addAll(params); //保存所有参数设置

        String count_sql = this.genCountsSQL(sql);
        Result count = execute(count_sql);
        // Reads the COUNTS column of row 0 of the count result.
        counts = count.getInt(0, "COUNTS");

        sql = getLimitString(sql, true);
        for(int i = 0; i < tmp_params.size(); i++) { //填充所有参数设置
            addParam(tmp_params.get(i));
        }
        if(dbtype == DBTYPE_ORACLE) {
            addParam(end);
            addParam(begin);
        } else if(dbtype == DBTYPE_MYSQL) {
            addParam(begin);
            addParam(end - begin);
        } else if(dbtype == DBTYPE_DB2v1) {
            sql = StringHelper.replace(sql, "db2_key_limit", end);
            sql = StringHelper.replace(sql, "db2_key_offset", begin);
        } else if(dbtype == DBTYPE_DB2v2) {
            addParam(begin);
            addParam(end);
        } else {
            throw new SQLExecutorException("Unsurport db type : [" + dbtype + "]!");
        }

        return execute(sql);
    }

    /**
     * Uses the row-map result form.
     */
    public Result execute(String sql) { //default executeQuery method
        return this.execute(sql, false);
    }

    /**
     * Runs one statement with the queued values and returns a Result for selects or null
     * otherwise, with the update count left in numRecordsUpdated. With genFastResult true, rows
     * are Object arrays and the fetch size is set; otherwise each row is a map keyed by lower-case
     * column name. The queue is cleared in finally, so each call consumes what was queued before
     * it.
     */
    public Result execute(String sql, boolean genFastResult) { //是否进行优化处理,减少通信次数
        Result results = null;
        ResultSet rs = null;
        numRecordsUpdated = 0;
        String curSQL = null;

        // Trace prefix made of ">" and the connection ID.
        StringBuffer dg_update = new StringBuffer(">");
        dg_update.append(ID);

        try {
            if(needDealCharset) {
                curSQL = StringHelper.convertCharset(sql, appCharset, dbCharset);
            } else {
                curSQL = sql;
            }

            // A statement is prepared once per distinct SQL text and taken from sqlPool on later
            // calls, so cached statements stay open until close.
            SQLStmtPool stmtPool = (SQLStmtPool) sqlPool.get(curSQL);
            if(stmtPool == null) {
                prepStatement = conn.prepareStatement(curSQL);
                stmtPool = new SQLStmtPool();
                stmtPool.setSql(curSQL);
                stmtPool.setPrepStatement(prepStatement);

                sqlPool.put(curSQL, stmtPool);
            } else {
                prepStatement = stmtPool.getPrepStatement();
            }

            // Binds params to prepStatement, which must already point at this SQL's statement.
            setPrepStatementParameters();

            // Decided from the first six characters; SQL shorter than six characters after
            // trimming throws, and the catch below reports it as a failed SQL.
            boolean isSelectStatement = isSelectStatement(curSQL);

            // This path needs isOracle to be false; it skips tracing and timing and sets maxRows
            // on the statement.
            if(!isOracle && !isSelectStatement) {
                prepStatement.setMaxRows(maxRows);
                numRecordsUpdated = prepStatement.executeUpdate();
            } else {
                //目前唯有Oracle数据库才允许使用select * into xxx from yyy等语法，其他数据库一律按照不是select语句进行处理
                if(dbtype != DBTYPE_ORACLE && isSelectStatement && (sql.trim().toLowerCase().indexOf(" into ") > 7)) {
                    // Example: "select a into b from t" has " into " at index 8, above 7, so on a
                    // non-Oracle database it runs through executeUpdate and yields no Result.
                    isSelectStatement = false;
                }

                if(isSelectStatement) { //select ...
                    // Selects are traced at levels 1 and 2; genSQL inlines the queued values,
                    // which are still in params at this point.
                    if(SQL_SHOW_LEVEL > SQL_SHOW_CLOSE && SQL_SHOW_LEVEL < SQL_SHOW_ONLYCUD) {
                        trace(dg_update.append(":").append(genSQL(sql)).toString());
                    }

                    if(genFastResult) {
                        //优化当ResultSet的执行语句时的服务器通信流量
                        prepStatement.setFetchSize(fetch_size);
                    }

                    long start = 0L;
                    long end = 0L;
                    long et = 0L;
                    // Select timing runs when show_sql_time is 1 or 3; with longtime_sql 10000, a
                    // query taking 12500 ms is logged as 12500ms, 12s.
                    if((this.show_sql_time == 1) || (this.show_sql_time == 3)) {
                        start = System.currentTimeMillis();
                    }
                    rs = prepStatement.executeQuery();
                    if((this.show_sql_time == 1) || (this.show_sql_time == 3)) {
                        end = System.currentTimeMillis();
                        et = end - start;
                        if(et > this.longtime_sql) {
                            trace("-->id:" + ID + " [LONGTIME SQL - SELECT:" + et + "ms, " + (et / 1000) + "s.](" + sql + ").");
                        }
                    }
                } else {
                    //create insert update delete, and other; levels 4, 5 and 6 trace only their own verb
                    String verb = sql.trim().substring(0, 6).toLowerCase();
                    // Levels 2 and 3 trace every statement on this path, DDL included, while level
                    // 1 traces none of them. Example: at level 5, "UPDATE t set ..." gives verb
                    // "update" and is traced, while an insert is not.
                    if((SQL_SHOW_LEVEL > SQL_SHOW_ONLYSELECT && SQL_SHOW_LEVEL < SQL_SHOW_ONLYINSERT)
                            || (SQL_SHOW_LEVEL == SQL_SHOW_ONLYINSERT && verb.equals("insert"))
                            || (SQL_SHOW_LEVEL == SQL_SHOW_ONLYUPDATE && verb.equals("update"))
                            || (SQL_SHOW_LEVEL == SQL_SHOW_ONLYDELETE && verb.equals("delete"))) {
                        trace(dg_update.append(":").append(genSQL(sql)).toString());
                    }

                    long start = 0L;
                    long end = 0L;
                    long et = 0L;
                    // Update timing runs when show_sql_time is 2 or 3.
                    if((this.show_sql_time == 2) || (this.show_sql_time == 3)) {
                        start = System.currentTimeMillis();
                    }
                    numRecordsUpdated = prepStatement.executeUpdate();
                    if((this.show_sql_time == 2) || (this.show_sql_time == 3)) {
                        end = System.currentTimeMillis();
                        et = end - start;
                        if(et > this.longtime_sql) {
                            trace("-->id:" + ID + " [LONGTIME SQL - UPDATE:" + et + "ms, " + (et / 1000) + "s.](" + sql + ").");
                        }
                    }
                }
            }

            // rs is only set when isSelectStatement stayed true, so the converters never receive a
            // null here.
            if(isSelectStatement) {
                if(genFastResult) {
                    results = new Result(genResultSetFast(rs));
                } else {
                    results = new Result(genResultSet(rs));
                }
            }
        } catch(Exception e) {
            // Logs the original SQL and the queued values; params still holds them because the
            // clearing happens in finally, after this block. The rethrown message carries the
            // converted SQL.
            StringBuffer sbEx = new StringBuffer(64);
            sbEx.append("------------SQLException ------------\n");
            sbEx.append("sql  :").append(sql).append("\n");
            if(needDealCharset) {
                sbEx.append("Charset converted!\n");
            }
            sbEx.append("参数  :共[").append(params.size()).append("]个：[");
            for(int i = 0; i < params.size(); i++) {
                sbEx.append(params.get(i)).append(", ");
            }
            sbEx.append("] 请首先检查：SQL中的？个数与参数个数是否一致！\n");

            trace(sbEx.toString(), true);
            throw new SQLExecutorException(e.getMessage() + "\nSQL Failed: " + curSQL, e);
        } finally {
            try {
                // Only the ResultSet is closed; the prepared statement stays in sqlPool for reuse.
                if(rs != null) {
                    rs.close();
                }
                rs = null;
            } catch(Exception e) {}

            clearParams();
        }
        return results;
    }

    /**
     * Runs sql as a plain Statement with no parameters and no charset conversion, and only when
     * the statement setting is 1; otherwise it throws RuntimeException. The ResultSet is
     * scroll-insensitive and read-only, both it and the Statement are closed before returning, and
     * queued values are neither used nor cleared.
     */
    public Result executeStatement(String sql) {
        if(this.statement == 1) {
            Result results = null;
            ResultSet rs = null;
            Statement stmt = null;

            try {
                stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                rs = stmt.executeQuery(sql);
                results = new Result(genResultSet(rs));
                return results;
            } catch(Exception e) {
                throw new SQLExecutorException(e.getMessage() + "\nSQL Failed: " + sql, e);
            } finally {
                try {
                    if(rs != null) {
                        rs.close();
                    }
                    rs = null;
                } catch(Exception e) {}

                try {
                    if(stmt != null) {
                        stmt.close();
                    }
                    stmt = null;
                } catch(Exception e) {}
            }
        } else {
            throw new RuntimeException("不允许使用本函数！");
        }
    }

    /**
     * Runs sql as a plain Statement and returns the driver's update count, 0 for statements that
     * return nothing. Queued values are neither used nor cleared, and no trace or charset
     * conversion happens.
     */
    public int executeDDL(String sql) {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            return stmt.executeUpdate(sql);
        } catch(Exception e) {
            throw new SQLExecutorException(e.getMessage() + "\nSQL Failed: " + sql, e);
        } finally {
            try {
                if(stmt != null) {
                    stmt.close();
                }
                stmt = null;
            } catch(Exception e) {}
        }
    }

    /**
     * Rejects stored procedures: the try block always throws, and the catch wraps that exception
     * with the SQL appended, so this method never returns.
     */
    public int executeProcedure(String sql) {
        CallableStatement callStmt = null;
        try {
            throw new SQLExecutorException("暂时不支持存储过程的处理！");
        } catch(Exception e) {
            throw new SQLExecutorException(e.getMessage() + "\nSQL Failed: " + sql, e);
        } finally {
            try {
                if(callStmt != null) {
                    callStmt.close();
                }
                callStmt = null;
            } catch(Exception e) {}
        }
    }

    /* 以下为事务处理的有关方法 */
    public boolean isAutoCommit() {
        return autoCommit;
    }

    /**
     * Returns a count, not a boolean: -1 before any beginTrans.
     */
    public int isFinishTrans() { //事务结束次数。0＝从没提交或回滚过；正数：结束的事务数
        return finishTrans;
    }

    /**
     * Turns off auto-commit on the connection and resets the finished count to 0, so commit and
     * rollback count from this transaction. A later genConnection or makeConnection call sets
     * auto-commit back to true on the connection.
     */
    public void beginTrans() {
        try {
            conn.setAutoCommit(false); //创建不自动递交
            autoCommit = false;
            finishTrans = 0;
            if(SQL_SHOW_LEVEL > SQL_SHOW_CLOSE) {
                trace(">beginTrans.使用conn=[" + ID + "]开始事务");
            }
        } catch(Exception e) {
            throw new SQLExecutorException("setAutoCommit fail!", e);
        }
    }

    /**
     * Does nothing unless beginTrans has been called, since autoCommit starts true; the flag stays
     * false afterwards, so later statements stay in a transaction until the next commit or
     * rollback.
     */
    public void commit() {
        try {
            if(!autoCommit) {
                conn.commit();
                finishTrans++;
                if(SQL_SHOW_LEVEL > SQL_SHOW_CLOSE) {
                    trace(">完成commit.使用conn=[" + ID + "]提交");
                }
            }
        } catch(Exception e) {
            throw new SQLExecutorException("commit fail!", e);
        }
    }

    /**
     * Same rule as commit: ignored while autoCommit is true, and each rollback adds one to
     * finishTrans.
     */
    public void rollback() {
        try {
            if(!autoCommit) {
                conn.rollback();
                finishTrans++;
                if(SQL_SHOW_LEVEL > SQL_SHOW_CLOSE) {
                    trace(">完成rollback.使用conn=[" + ID + "]回滚");
                }
            }
        } catch(Exception e) {
            throw new SQLExecutorException("rollback fail!", e);
        }
    }

    /**
     * Closes every cached prepared statement and then the connection, ignoring any errors. Pool
     * entries remain in sqlPool with a null statement.
     */
    public void close() {
        Collection list = sqlPool.values(); //all the SQLStmtPool objects in the statement pool
        Iterator it = list.iterator();
        while(it.hasNext()) {
            SQLStmtPool item = (SQLStmtPool) it.next();
            try {
                if(item.getPrepStatement() != null) {
                    item.getPrepStatement().close();
                }
                item.setPrepStatement(null);
            } catch(Exception e) {}
        }

        try {
            // Closing is skipped for a connection already closed, so a second close call does not
            // close it again.
            if(conn != null && !conn.isClosed()) {
                conn.close();
                if(SQL_SHOW_LEVEL > SQL_SHOW_ONLYSELECT

                        || SQL_SHOW_LEVEL == SQL_SHOW_ONLYONOFF) {
                    trace(">关conn=[" + ID + "]");
                }
            }
        } catch(Exception e) {}
    }

    /**
     * Closes statements and connection if the object is collected without an explicit close; when
     * the collector runs this cannot be relied on.
     */
    protected void finalize() {
        this.close();
    }

    /**
     * if the object passed in is a select statement or not
     */
    private boolean isSelectStatement(String sql) {
        // Compares the first six characters after trimming with SELECT, ignoring case, so "
        // select ..." counts but a query starting with "(" or WITH does not; fewer than six
        // characters throws StringIndexOutOfBoundsException.
        StringBuffer sb = new StringBuffer(sql.trim());
        String s = sb.substring(0, 6);
        return s.equalsIgnoreCase("SELECT");
    }

    /**
     * setPrepStatementParameters
     */
    private void setPrepStatementParameters() throws SQLException {
        // Binds each queued value to its 1-based JDBC index according to its runtime type, and
        // AbstractSQLParamObject values go in as their toString text. Example: params [5, "a",
        // null] give setInt(1, 5), setString(2, "a") and setNull(3, VARCHAR).
        for(int i = 0; i < params.size(); i++) {
            Object param = params.get(i);
            if(param instanceof Integer) {
                int value = ((Integer) param).intValue();
                prepStatement.setInt(i + 1, value);
            } else if(param instanceof String) {
                String s = null;
                if(needDealCharset) {
                    s = StringHelper.convertCharset((String) param, this.appCharset, this.dbCharset);
                } else {
                    s = ((String) param);
                }
                prepStatement.setString(i + 1, s);
            } else if(param instanceof Long) {
                long l = ((Long) param).longValue();
                prepStatement.setLong(i + 1, l);
            } else if(param instanceof BigDecimal) {
                BigDecimal d = (BigDecimal) param;
                prepStatement.setBigDecimal(i + 1, d);
            } else if(param instanceof AbstractSQLParamObject) { //以字符串形式传入
                prepStatement.setString(i + 1, param.toString());
            } else if(param instanceof Short) {
                short sh = ((Short) param).shortValue();
                prepStatement.setShort(i + 1, sh);
            } else if(param instanceof Double) {
                double d = ((Double) param).doubleValue();
                prepStatement.setDouble(i + 1, d);
            } else if(param instanceof Float) {
                float f = ((Float) param).floatValue();
                prepStatement.setFloat(i + 1, f);
            } else if(param instanceof Boolean) {
                boolean b = ((Boolean) param).booleanValue();
                prepStatement.setBoolean(i + 1, b);
            } else if(param instanceof Date) {
                Date d = (Date) param;
                prepStatement.setDate(i + 1, d);
            } else if(param == null) {
                // null is bound as a VARCHAR null whatever the column type.
                prepStatement.setNull(i + 1, Types.VARCHAR);
            } else {
                // java.util.Date values that are not java.sql.Date are bound as their toString
                // text.
                trace("other object data type : " + param.getClass().getName() + ". data toString is : " + param.toString());
                prepStatement.setString(i + 1, param.toString());
            }
        }
    }

    /**
     * setPrepStatementParameters, batch
     */
    private void setPrepStatementParameters(PreparedStatement t_pstmt, List listParams) throws SQLException {
        // Same type mapping as the no-argument version, but for one batch row on a given
        // statement; a new type has to be added to both.
        for(int i = 0; i < listParams.size(); i++) {
            Object param = listParams.get(i);
            if(param instanceof Integer) {
                int value = ((Integer) param).intValue();
                t_pstmt.setInt(i + 1, value);
            } else if(param instanceof String) {
                String s = null;
                if(needDealCharset) {
                    s = StringHelper.convertCharset((String) param, this.appCharset, this.dbCharset);
                } else {
                    s = ((String) param);
                }
                t_pstmt.setString(i + 1, s);
            } else if(param instanceof Long) {
                long l = ((Long) param).longValue();
                t_pstmt.setLong(i + 1, l);
            } else if(param instanceof BigDecimal) {
                BigDecimal d = (BigDecimal) param;
                t_pstmt.setBigDecimal(i + 1, d);
            } else if(param instanceof AbstractSQLParamObject) {
                t_pstmt.setString(i + 1, param.toString());
            } else if(param instanceof Short) {
                short sh = ((Short) param).shortValue();
                t_pstmt.setShort(i + 1, sh);
            } else if(param instanceof Double) {
                double d = ((Double) param).doubleValue();
                t_pstmt.setDouble(i + 1, d);
            } else if(param instanceof Float) {
                float f = ((Float) param).floatValue();
                t_pstmt.setFloat(i + 1, f);
            } else if(param instanceof Boolean) {
                boolean b = ((Boolean) param).booleanValue();
                t_pstmt.setBoolean(i + 1, b);
            } else if(param instanceof Date) {
                Date d = (Date) param;
                t_pstmt.setDate(i + 1, d);
            } else if(param == null) {
                t_pstmt.setNull(i + 1, Types.VARCHAR);
            } else {
                trace("other object data type [in batch] : " + param.getClass().getName() + ". data toString is : " + param.toString());
                t_pstmt.setString(i + 1, param.toString());
            }
        }
    }

    /**
     * Appends to the end of the queue, so values must be added in the order of the "?" marks.
     */
    public void addParam(Object param) {
        params.add(param);
    }

    /**
     * The primitive overloads box the value so the binder picks the matching setter: addParam(5)
     * binds through setInt and addParam(5L) through setLong.
     */
    public void addParam(int param) {
        addParam(new Integer(param));
    }

    public void addParam(long param) {
        addParam(new Long(param));
    }

    public void addParam(boolean param) {
        addParam(new Boolean(param));
    }

    public void addParam(float param) {
        addParam(new Float(param));
    }

    public void addParam(double param) {
        addParam(new Double(param));
    }

    public void addParam(short param) {
        addParam(new Short(param));
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public int getMaxRows() {
        return this.maxRows;
    }

    /**
     * Uses the generated probe query, so only the database types handled there work.
     */
    public TableMeta getTableMeta(String tableName) {
        return getTableMeta(tableName, null);
    }

    /**
     * 根据表名进行一个虚拟SQL拼装，并以这个SQL进行TableMeta数据的获取
     * @param tableName String
     * @param sql  String 如果sql为null,则将按照虚拟SQL进行，否则，按照sql进行
     * @return TableMeta
     */
    public TableMeta getTableMeta(String tableName, String sql) {
        // Reads column types, type names, nullability, precision and scale from the metadata of a
        // probe query; the generated probes fetch at most one row, so an empty table still works.
        // It opens its own statement and ResultSet, closes both, and leaves queued values and
        // sqlPool alone.
        if(tableName == null || tableName.trim().length() < 1) {
            throw new SQLExecutorException("必须传入表名!");
        }

        TableMeta tableMeta = new TableMeta();
        PreparedStatement pstmtThis = null;
        ResultSet rsThis = null;
        try {
            String sqlThis = null;
            if(sql != null) {
                // The given SQL must mention tableName, ignoring case, after its first character;
                // no match, or a match at index 0, is refused.
                if(sql.toLowerCase().indexOf(tableName.toLowerCase()) <= 0) {
                    throw new SQLExecutorException("第二个参数中的表名必须和第一个参数一致");
                }
                sqlThis = sql;
            } else {
                if(dbtype == DBTYPE_ORACLE) {
                    sqlThis = new StringBuffer().append("select * from ").append(tableName).append(" where rownum=1").toString();
                } else if(dbtype == DBTYPE_MYSQL) {
                    sqlThis = new StringBuffer().append("select * from ").append(tableName).append(" limit 1").toString();
                } else if((dbtype == DBTYPE_DB2v1) || (dbtype == DBTYPE_DB2v2)) {
                    sqlThis = new StringBuffer().append("select * from ").append(tableName).append(" fetch first 1 rows only").toString();
                } else {
                    throw new SQLExecutorException(new StringBuffer().append("因为无法支持当前数据库，所以必须调用两个参数的getTableMeta函数，且第二个参数为查询").append(tableName).append("表的SQL。该SQL即使不能查询到任何结果都没问题！").toString());
                }
            }

            pstmtThis = this.conn.prepareStatement(sqlThis);
            rsThis = pstmtThis.executeQuery();

            ResultSetMetaData rsmd = rsThis.getMetaData();
            int columnCount = rsmd.getColumnCount();
            for(int i = 1; i <= columnCount; i++) {
                String columnName = rsmd.getColumnName(i);
                int type = rsmd.getColumnType(i);
                tableMeta.setColumnType(columnName, type);

                String typeName = rsmd.getColumnTypeName(i);
                tableMeta.setColumnTypeName(columnName, typeName);

                int isNullable = rsmd.isNullable(i);
                if(ResultSetMetaData.columnNullable == isNullable) {
                    // 只有明确可为NULL时才设置(可为NULL未知的情况不算)
                    tableMeta.setColumnIsNullable(columnName, true);
                }

                int precision = rsmd.getPrecision(i); //长度
                int scale = rsmd.getScale(i); //位数
                tableMeta.setPrecisionScale(columnName, precision, scale);

                rsmd.getColumnClassName(i);

                // Column names are recorded in the query's column order.
                tableMeta.addColumnNames(columnName);
            }
            return tableMeta;
        } catch(Exception e) {
            throw new SQLExecutorException("getTableMeta Exception : " + e.getMessage(), e);
        } finally {
            try {
                if(rsThis != null) {
                    rsThis.close();
                }
                rsThis = null;
            } catch(Exception e) {}

            try {
                if(pstmtThis != null) {
                    pstmtThis.close();
                }
                pstmtThis = null;
            } catch(Exception e) {}
        }
    }

    /**
     * 把PreparedStatement的操作，变成普通的STATMENT的SQL明细
     * @param sql String
     * @return String
     */
    public String genSQL(String sql) {
        StringBuffer sqlBuffer = new StringBuffer(64); //要返回的SQL
        int i = 0;
        int loc = 0;

        int paramSize = params.size();
        // Each "?" is replaced in order by the next parameter: numbers and null go in bare and
        // everything else is quoted. A "?" inside a string parameter becomes the full-width "？",
        // so the next search does not land inside a value already inserted. quoteReplacement
        // keeps "$" and "\" literal. Example: "a=? and b=?" with 5 and "x" gives "a=5 and b='x'".
        // Extra parameters are ignored; too few parameters return a warning message instead of
        // SQL. Within this class it is used only for trace output.
        while(loc > -1) {
            loc = sql.indexOf('?');
            if(loc < 0) { //找不到？
                return sql;
            }
            if(i >= paramSize) { //params数便花完了
                String msg = " genSQL()函数：Exception SQL=[" + sql + "]。该SQL中“?”的个数比参数个数多，很可能是程序中addParam(...)与“?”的个数不匹配！";
                return msg;
            }

            Object param = params.get(i++);

            // Boolean, Short and Date values are not in this list, so the last branch quotes them;
            // true becomes 'true'.
            if(param == null || param instanceof Integer || param instanceof Long || param instanceof BigDecimal || param instanceof Double || param instanceof Float) {
                sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(String.valueOf(param)));
            } else if(param instanceof String) { //把参数中的?替换成全角？
                String tmp_param = (String) param;
                tmp_param = tmp_param.replaceAll("\\?", "？");

                sql = sql.replaceFirst("\\?", Matcher.quoteReplacement("'" + tmp_param + "'"));
            } else {
                sql = sql.replaceFirst("\\?", Matcher.quoteReplacement("'" + param.toString() + "'"));
            }
        }
        return sqlBuffer.toString();
    }

    /**
     * Wraps sql in paging SQL for the configured database; both callers pass hasOffset true.
     * Oracle example: "select * from t" becomes "select * from ( select row_.*, rownum rownum_
     * from ( select * from t ) row_ where rownum <= ?) where rownum_ > ?", binding end then begin.
     * Other database types throw SQLExecutorException.
     */
    private String getLimitString(String sql, boolean hasOffset) {
        if(dbtype == DBTYPE_ORACLE) {
            StringBuffer pagingSelect = new StringBuffer(sql.length() + 100);
            if(hasOffset) {
                pagingSelect.append("select * from ( select row_.*, rownum rownum_ from ( ");
            } else {
                pagingSelect.append("select * from ( ");
            }
            pagingSelect.append(sql);
            if(hasOffset) {
                pagingSelect.append(" ) row_ where rownum <= ?) where rownum_ > ?");
            } else {
                pagingSelect.append(" ) where rownum <= ?");
            }
            return pagingSelect.toString();
        } else if(dbtype == DBTYPE_MYSQL) {
            StringBuffer pagingSelect = new StringBuffer(sql.length() + 20);
            pagingSelect.append(sql);
            if(hasOffset) {
                pagingSelect.append(" limit ?,?");
            } else {
                pagingSelect.append(" limit ?");
            }
            return pagingSelect.toString();
        } else if(dbtype == DBTYPE_DB2v1) {
            StringBuffer pagingSelect = new StringBuffer(sql.length() + 200);
            if(!hasOffset) { //不需要偏移，简单搞
                pagingSelect.append(sql).append(" fetch first ? rows only");
            } else { /*需要偏移的时候，读出最前面的n条，再去掉前面m条*/
                // Example with limit 30 and offset 20: the inner query fetches the first 30 rows,
                // numbers them from 1 and keeps numbers above 20, ordered by that number.
                pagingSelect.append("select * from ( select inner2_.*, rownumber() over(order by order of inner2_) as rownumber_ from ( ").append(sql).append(" fetch first db2_key_limit").append(" rows only ) as inner2_ ) as inner1_ where rownumber_ > db2_key_offset").append(" order by rownumber_");
            }
            return pagingSelect.toString();
        } else if(dbtype == DBTYPE_DB2v2) {
            // Text before the first "select", ignoring case, such as a leading comment, is kept in
            // front of the wrapper; SQL without "select" gives -1 and makes substring throw.
            int startOfSelect = sql.toLowerCase().indexOf("select");

            StringBuffer pagingSelect = new StringBuffer(sql.length() + 100);
            pagingSelect.append(sql.substring(0, startOfSelect)); //add the comment
            pagingSelect.append("select * from ( select ");
            pagingSelect.append(getRowNumber(sql));
            pagingSelect.append(" row_.* from ( ").append(sql.substring(startOfSelect)).append(" ) as row_");
            pagingSelect.append(" ) as temp_ where rownumber_ ");
            if(hasOffset) {
                // The first ? is the offset, so begin 20 and end 30 keep rownumber_ 21 through 30.
                pagingSelect.append("between ?+1 and ?");
            } else {
                pagingSelect.append("<= ?");
            }
            return pagingSelect.toString();
        } else {
            throw new SQLExecutorException("Unsurport db type : [" + dbtype + "]!");
        }
    }

    /**
     * Builds the fixed DB2 row-number column "rownumber() over() as rownumber_," placed before
     * row_.* in the select list.
     */
    private String getRowNumber(String sql) {
        StringBuffer rownumber = new StringBuffer(50).append("rownumber() over(");

        rownumber.append(") as rownumber_,");
        return rownumber.toString();
    }

    /**
     * Returns the index just past "select", or past "select distinct" when that phrase starts at
     * the same place, ignoring case. Example: "select distinct a from t" gives 15 and "select a
     * from t" gives 6.
     */
    private static int getSqlAfterSelectInsertPoint(String sql) {
        int selectIndex = sql.toLowerCase().indexOf("select");
        final int selectDistinctIndex = sql.toLowerCase().indexOf("select distinct");
        return selectIndex + (selectDistinctIndex == selectIndex ? 15 : 6);
    }

    /**
     * 把查询的结果集转换成List，每行用一个HashMap存放(字段名为小写)
     *
     * @param rs ResultSet
     * @return List
     */
    private List genResultSet(ResultSet rs) {
        // Reads the remaining rows into HashMaps keyed by lower-case column name, so two columns
        // with the same name keep only the later value. Strings are converted from dbCharset back
        // to appCharset when charset handling is on. Failures are rethrown as
        // SQLExecutorException, and the caller closes rs.
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();

            List rows = new ArrayList();

            // A row beyond max_result_rows ends the read before it is added, so 100 yields at most
            // 100 rows and 0 yields none. A negative value means no limit.
            if(this.max_result_rows >= 0) { //有配置的最大返回行数
                int row_nums = 0;
                while(rs.next()) {
                    row_nums++;
                    if(row_nums > this.max_result_rows) {
                        // Truncation is logged at error level.
                        trace(">[genResultSet beyond max row num]：id=" + ID + ". data break!", true);
                        return rows;
                    }

                    Map row = new HashMap(); //每行用一个HashMap存放
                    for(int i = 1; i <= columnCount; i++) { //第n个字段从1开始计数
                        String name = rsmd.getColumnName(i).toLowerCase(); //DB中数据库字段名，转为小写
                        Object value = rs.getObject(i);
                        if(needDealCharset && value instanceof String) {
                            row.put(name, StringHelper.convertCharset((String) value, this.dbCharset, this.appCharset));
                        } else {
                            row.put(name, value);
                        }
                    }
                    rows.add(row);
                }
            } else {
                while(rs.next()) {
                    Map row = new HashMap(); //每行用一个HashMap存放
                    for(int i = 1; i <= columnCount; i++) { //第n个字段从1开始计数
                        String name = rsmd.getColumnName(i).toLowerCase(); //DB中数据库字段名，转为小写
                        Object value = rs.getObject(i);
                        if(needDealCharset && value instanceof String) {
                            row.put(name, StringHelper.convertCharset((String) value, this.dbCharset, this.appCharset));
                        } else {
                            row.put(name, value);
                        }
                    }
                    rows.add(row);
                }
            }

            return rows;
        } catch(Exception ex) {
            throw new SQLExecutorException(ex.getMessage() + "\ngenResultSet Failed !", ex);
        }
    }

    /**
     * 把查询的结果集转换成List，每行用一个Object数组存放
     *
     * @param rs ResultSet
     * @return List
     */
    private List genResultSetFast(ResultSet rs) {
        // Same reading and row limit as genResultSet, but each row is an Object array in column
        // order, so column 1 lands at index 0, duplicate column names are all kept and no names
        // are stored.
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();

            List rows = new ArrayList();
            if(this.max_result_rows >= 0) { //有配置的最大返回行数
                int row_nums = 0;
                while(rs.next()) {
                    row_nums++;
                    if(row_nums > this.max_result_rows) {
                        trace(">[genResultSetFast beyond max row num]：id=" + ID + ". data break!", true);
                        return rows;
                    }

                    Object[] row = new Object[columnCount]; //每行用一个Object存放
                    for(int i = 1; i <= columnCount; i++) { //第n个字段从1开始计数
                        Object value = rs.getObject(i);
                        if(needDealCharset && value instanceof String) {
                            row[i - 1] = StringHelper.convertCharset((String) value, this.dbCharset, this.appCharset);
                        } else {
                            row[i - 1] = value;
                        }
                    }
                    rows.add(row);
                }
            } else {
                while(rs.next()) {
                    Object[] row = new Object[columnCount]; //每行用一个Object存放
                    for(int i = 1; i <= columnCount; i++) { //第n个字段从1开始计数
                        Object value = rs.getObject(i);
                        if(needDealCharset && value instanceof String) {
                            row[i - 1] = StringHelper.convertCharset((String) value, this.dbCharset, this.appCharset);
                        } else {
                            row[i - 1] = value;
                        }
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch(Exception ex) {
            throw new SQLExecutorException(ex.getMessage() + "\ngenResultSet Failed !", ex);
        }
    }

    public String getPropSuffix() {
        return this.propSuffix;
    }

    /**
     * debug打印信息
     * @param msg String
     */
    protected void trace(String msg) {
        // Plain trace messages go out at info level, and only when info logging is enabled.
        this.trace(msg, false);
    }

    /**
     * 出错打印信息
     * @param e Exception
     */
    protected void trace(Exception e) {
        this.trace("", e);
    }

    /**
     * 出错打印信息
     * @param msg String
     * @param e Exception
     */
    protected void trace(String msg, Exception e) {
        // console 0 prefixes the business trace id from BizTraceFilter, console 1 only "[DB]".
        if(console == 0) {
            logger.error(BizTraceFilter.getBizUUID() + "[DB]" + msg, e);
        } else if(console == 1) {
            logger.error("[DB]" + msg, e);
        } else {
            logger.error("dbinfo.properties 参数\"console\" 赋值错误！[]" + msg, e);
        }
    }

    /**
     * 打印信息
     * @param msg String
     * @param isError boolean
     */
    protected void trace(String msg, boolean isError) {
        // Errors are always logged; info messages are built only when info logging is enabled.
        if(console == 0) {
            if(isError) {
                logger.error(BizTraceFilter.getBizUUID() + "[DB]" + msg);
            } else {
                if(logger.isInfoEnabled()) {
                    logger.info(BizTraceFilter.getBizUUID() + "[DB]" + msg);
                }
            }
        } else if(console == 1) {
            if(isError) {
                logger.error("[DB]" + msg);
            } else if(logger.isInfoEnabled()) {
                logger.info("[DB]" + msg);
            }
        } else {
            logger.error("dbinfo.properties 参数\"console\" 赋值错误！[]" + msg);
        }
    }

}
