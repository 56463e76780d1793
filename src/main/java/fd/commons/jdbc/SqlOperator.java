/*
 * Runs the SQL text and parameters held in the inherited sqlString and params against a database
 * through SQLExecutor, and maps entity rows onto beans. Most operations come in pairs. One takes
 * the caller's SQLExecutor, adds every parameter in list order and runs the text returned by
 * fixSQL(). The other opens its own executor (the no-argument SQLExecutor when db is NULL_DB,
 * otherwise SQLExecutor(db)), delegates to the first, logs and rethrows any failure as a
 * RuntimeException, and closes the executor in finally. Entity reads and writes go to EntityDao,
 * and toString inlines the parameter values for display.
 */
package fd.commons.jdbc;

import fd.commons.TableEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlOperator extends SqlObject {
    private static final Log logger = LogFactory.getLog(SqlOperator.class);
    /**
     * Sentinel meaning no database number was given; a caller passing Integer.MAX_VALUE to the int
     * constructor also gets the no-argument SQLExecutor.
     */
    private static final int NULL_DB = Integer.MAX_VALUE;
    private int db;
    /**
     * Starts true, so the self-opening execute, add, update and delete methods throw until
     * setDEV_DEBUG(false) is called; the self-opening query, queryOnlyList, gets and get methods
     * do not check it.
     */
    private boolean DEV_DEBUG = true;
    public void setDEV_DEBUG(boolean b){
        DEV_DEBUG = b;
    }
    public SqlOperator() {
        // An operator built this way opens connections with the no-argument SQLExecutor.
        this.db = NULL_DB;
    }
    /**
     * This number is passed to SQLExecutor(int) by every method here that opens its own executor.
     */
    public SqlOperator(int db) {
        this.db = db;
    }

    /**
     * <p>查询数据库，使用锁，即后面必须带 for update 语句</p>
     * @param db SQLExecutor
     * @return Result
     */
    public final Result queryWithLock(SQLExecutor db) {
        // Under auto-commit each statement commits on its own, so the row locks taken by " for
        // update" would not last past this call; the caller must have started a transaction on db.
        if(db.isAutoCommit()) {
            throw new RuntimeException("使用本方法前必须打开事务！");
        }
        // The match is case-sensitive and needs a space on each side, so "ORDER BY" or an order by
        // at position 0 is not rejected here.
        if(sqlString.indexOf(" order by ")>0) {
            throw new RuntimeException("使用本方法的SQL不能使用order by！");
        }
        // Parameters are added in list order to match the '?' placeholders left to right; db
        // belongs to the caller and is not closed here.
        for (int i = 0; i < params.size(); i++) {
            db.addParam(params.get(i));
        }
        // " for update" is appended to the end of the fixed SQL, after any where clause.
        return db.execute(fixSQL() + " for update");
    }

    /**
     * <p>查询数据库，不使用锁</p>
     * @param db SQLExecutor
     * @return Result
     */
    public final Result query(SQLExecutor db) {
        for (int i = 0; i < params.size(); i++) {
            db.addParam(params.get(i));
        }
        return db.execute(fixSQL());
    }

    /**
     * <p>查询数据库，不使用锁</p>
     * @param newDB boolean
     * @return Result
     */
    public final Result query(boolean newDB) {
        // This overload has no executor of its own to reuse, so false is rejected instead of being
        // ignored.
        if(!newDB){
            throw new RuntimeException("need create db connection!");
        }
        SQLExecutor db = null;
        try {
            // The same choice appears in every self-opening method: NULL_DB means the no-argument
            // constructor, any other value is passed through.
            if(NULL_DB == this.db){
                db = new SQLExecutor();
            } else {
                db = new SQLExecutor(this.db);
            }
            return query(db);
        } catch (Exception e) {
            logger.error("Exception", e);
            // Every exception, including a RuntimeException, is wrapped once more, so callers see
            // the original as the cause.
            throw new RuntimeException(e);
        } finally {
            // db stays null if the SQLExecutor constructor threw, and then there is nothing to
            // close.
            if(db != null){
                db.close();
            }
        }
    }
    /**
     * <p>查询数据库，用于调试</p>
     * @param sql_debug int
     * @return Result
     */
    public final Result queryForDebug(int sql_debug) {
        SQLExecutor db = null;
        try {
            // Uses the given number and the flag true for this executor, independent of this.db.
            db = new SQLExecutor(sql_debug, true);
            return query(db);
        } catch (Exception e) {
            logger.error("Exception", e);
            throw new RuntimeException(e);
        } finally {
            if(db != null){
                db.close();
            }
        }
    }
    /**
     * <p>分页查询记录</p>
     * @param page Page
     * @param db SQLExecutor
     * @return Result
     */
    public final Result query(Page page, SQLExecutor db) {
        // Both bounds are checked before any parameter is added, so a bad page leaves the caller's
        // executor untouched. For example, begin 0 and end 10 pass, while begin 10 and end 10
        // throw.
        if(page.getBeginOfPage() < 0) throw new IllegalArgumentException("begin不能为负数！");
        if(page.getBeginOfPage() >= page.getEndOfPage()) {
            throw new IllegalArgumentException("begin必须小于end！");
        }

        for (int i = 0; i < params.size(); i++) {
            db.addParam(params.get(i));
        }
        // Paging is left to the executor's execute(String, Page) overload.
        return db.execute(fixSQL(), page);
    }

    /**
     * <p>分页查询记录</p>
     * @param page Page
     * @return Result
     */
    public final Result query(Page page) {
        SQLExecutor db = null;
        try {
            if (NULL_DB == this.db) {
                db = new SQLExecutor();
            } else {
                db = new SQLExecutor(this.db);
            }
            return query(page, db);
        } catch (Exception e) {
            logger.error("Exception", e);
            throw new RuntimeException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 分页查询页面列表
     * @param page Page
     * @param db SQLExecutor
     * @return Result
     */
    public final Result queryOnlyList(Page page, SQLExecutor db){
        if(page.getBeginOfPage() < 0) throw new IllegalArgumentException("begin必须大于0！");
        if(page.getBeginOfPage() >= page.getEndOfPage()) {
            throw new IllegalArgumentException("begin必须小于end！");
        }

        // Same binding as query(Page, SQLExecutor), but the SQL goes through db.find rather than
        // db.execute.
        for (int i = 0; i < params.size(); i++) {
            db.addParam(params.get(i));
        }
        return db.find(fixSQL(), page);
    }

    /**
     * <p>分页查询记录</p>
     * @param begin String
     * @param end String
     * @param db SQLExecutor
     * @return Map
     */
    public final Map query(String begin, String end, SQLExecutor db) {
        // Integer.parseInt throws NumberFormatException for null or non-numeric text, before any
        // parameter is added.
        return query(Integer.parseInt(begin), Integer.parseInt(end), db);
    }

    /**
     * <p>分页查询记录</p>
     * @param begin int
     * @param end int
     * @param db SQLExecutor
     * @return Map
     */
    public final Map query(int begin, int end, SQLExecutor db) {
        if (begin < 0) {
            throw new IllegalArgumentException("begin不能为负数！");
        }
        // begin must be strictly below end: begin 0 with end 20 passes, begin 20 with end 20
        // throws.
        if (begin >= end) {
            throw new IllegalArgumentException("begin必须小于end！");
        }
        Map map = new HashMap();
        for (int i = 0; i < params.size(); i++) {
            db.addParam(params.get(i));
        }
        Result rs = db.execute(fixSQL(), begin, end);
        // The map holds the rows under "result" and, under "nums", the count that db reports
        // through getCounts() after this execute.
        map.put("result", rs);
        map.put("nums", new Integer(db.getCounts()));
        return map;
    }

    /**
     * <p>分页查询记录</p>
     * @param begin String
     * @param end String
     * @return Map
     */
    public final Map query(String begin, String end) {
        return query(Integer.parseInt(begin), Integer.parseInt(end));
    }

    /**
     * <p>分页查询记录</p>
     * @param begin int
     * @param end int
     * @return Map
     */
    public final Map query(int begin, int end) {
        SQLExecutor db = null;
        try {
            if (NULL_DB == this.db) {
                db = new SQLExecutor();
            } else {
                db = new SQLExecutor(this.db);
            }
            return query(begin, end, db);
        } catch (Exception e) {
            logger.error("Exception", e);
            throw new RuntimeException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * <p> 根据开始页和结束页，分页查询记录</p>
     * @param begin 开始页
     * @param end 截至页
     * @return  Result
     */
    public final Result queryOnlyList(int begin, int end){
        SQLExecutor db = null;
        try {
            if (NULL_DB == this.db) {
                db = new SQLExecutor();
            } else {
                db = new SQLExecutor(this.db);
            }
            return queryOnlyList(begin, end, db);
        } catch (Exception e) {
            logger.error("Exception", e);
            throw new RuntimeException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * <p>简单分页查询</p>
     * @param begin 开始页
     * @param end 截至页
     * @param db 数据库操作对象
     * @return 指定页的数据
     */
    public final Result queryOnlyList(int begin, int end, SQLExecutor db) {
        // Here begin and end are 1-based and end may equal begin; the call below shifts only begin
        // down by one. For example, begin 3 and end 5 reach db.find as (2, 5).
        if (begin < 1) {
            throw new IllegalArgumentException("begin必须大于0！");
        }
        // end 等于 begin 时相当于只取一页，不抛错
        if (begin > end) {
            throw new IllegalArgumentException("begin必须小于end！");
        }
        for (int i = 0; i < params.size(); i++) {
            db.addParam(params.get(i));
        }
        return db.find(fixSQL(), begin - 1, end);
    }

    /**
     * <p>执行SQL语句</p>
     * @param db SQLExecutor
     * @return int
     */
    public final int execute(SQLExecutor db) {
        for (int i = 0; i < params.size(); i++) {
            db.addParam(params.get(i));
        }
        db.execute(fixSQL());
        // The result of execute is not used; the affected-row count is read back from the executor
        // afterwards.
        return db.getNumRecordsUpdated();
    }

    /**
     * <p>执行SQL语句</p>
     * @return int
     */
    public final int execute() {
        // The check comes before any executor is created, so no connection is opened when it
        // throws.
        if(DEV_DEBUG) throw new RuntimeException("开发阶段，不允许使用不带DB参数的函数！");
        SQLExecutor db = null;
        try {
            if (NULL_DB == this.db) {
                db = new SQLExecutor();
            } else {
                db = new SQLExecutor(this.db);
            }
            return execute(db);
        } catch (Exception e) {
            logger.error("Exception", e);
            throw new RuntimeException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * <p>按实体条件查询记录列表</p>
     * @param entity TableEntity
     * @param newDB boolean
     * @return Result
     */
    public final Result gets(TableEntity entity, boolean newDB) {
        if(!newDB){
            throw new RuntimeException("need create db connection!");
        }
        SQLExecutor db = null;
        try {
            if (NULL_DB == this.db) {
                db = new SQLExecutor();
            } else {
                db = new SQLExecutor(this.db);
            }
            return gets(entity, db);
        } catch (Exception e) {
            logger.error("Exception", e);
            throw new RuntimeException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * <p>按实体条件查询记录列表，没有结果时返回空列表</p>
     * @param entity TableEntity
     * @param db SQLExecutor
     * @return Result
     */
    public final Result gets(TableEntity entity, SQLExecutor db) {
        // A null list from EntityDao becomes an empty Result, so callers can iterate without a
        // null check.
        Result rs = EntityDao.queryForList(db, entity);
        if(rs == null) return new Result(new ArrayList(0));
        return rs;
    }


    /**
     * <p>按实体条件得到实体对象</p>
     * @param entity TableEntity
     * @param newDB boolean
     * @return TableEntity
     */
    public final TableEntity get(TableEntity entity, boolean newDB) {
        if(!newDB){
            throw new RuntimeException("need create db connection!");
        }
        SQLExecutor db = null;
        try {
            if (NULL_DB == this.db) {
                db = new SQLExecutor();
            } else {
                db = new SQLExecutor(this.db);
            }
            return get(entity, db);
        } catch (Exception e) {
            logger.error("Exception", e);
            throw new RuntimeException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * <p>按实体条件得到实体对象</p>
     * @param entity TableEntity
     * @param db SQLExecutor
     * @return TableEntity
     */
    public final TableEntity get(TableEntity entity, SQLExecutor db) {
        Map map = EntityDao.getMapedObject(db, entity);
        // null means EntityDao found no matching row; otherwise the row map is copied into a new
        // instance of the entity's class.
        if (map == null) return null;
        return (TableEntity) copyObjectByMap(map, entity.getClass());
    }

    /**
     * <p>插入功能</p>
     * @param entity TableEntity
     * @return int 插入记录的条数
     */
    public final int add(TableEntity entity) {
        if(DEV_DEBUG) throw new RuntimeException("开发阶段，不允许使用不带DB参数的函数！");
        SQLExecutor db = null;
        try {
            if (NULL_DB == this.db) {
                db = new SQLExecutor();
            } else {
                db = new SQLExecutor(this.db);
            }
            return add(entity, db);
        } catch (Exception e) {
            logger.error("Exception", e);
            throw new RuntimeException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * <p>插入功能</p>
     * @param entity TableEntity
     * @param db SQLExecutor
     * @return int
     */
    public final int add(TableEntity entity, SQLExecutor db) {
        return EntityDao.add(db, entity);
    }

    /**
     * <p>修改功能</p>
     * @param entity TableEntity
     * @return int
     */
    public final int update(TableEntity entity) {
        if(DEV_DEBUG) throw new RuntimeException("开发阶段，不允许使用不带DB参数的函数！");
        SQLExecutor db = null;
        try {
            if (NULL_DB == this.db) {
                db = new SQLExecutor();
            } else {
                db = new SQLExecutor(this.db);
            }
            return update(entity, db);
        } catch (Exception e) {
            logger.error("Exception", e);
            throw new RuntimeException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * <p>修改功能</p>
     * @param entity TableEntity
     * @param db SQLExecutor
     * @return int
     */
    public final int update(TableEntity entity, SQLExecutor db) {
        return EntityDao.update(db, entity);
    }

    /**
     * <p>修改功能</p>
     * 主要用于只根据几个主键联合修改所有字段的情况
     * @param entity TableEntity
     * @param updateCond Map
     * @return int
     */
    public final int update(TableEntity entity, Map updateCond) {
        if(DEV_DEBUG) throw new RuntimeException("开发阶段，不允许使用不带DB参数的函数！");
        SQLExecutor db = null;
        try {
            if (NULL_DB == this.db) {
                db = new SQLExecutor();
            } else {
                db = new SQLExecutor(this.db);
            }
            return update(entity, updateCond, db);
        } catch (Exception e) {
            logger.error("Exception", e);
            throw new RuntimeException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * <p>修改功能</p>
     * 主要用于只根据几个主键联合修改所有字段的情况
     * @param entity TableEntity
     * @param updateCond Map
     * @param db SQLExecutor
     * @return int
     */
    public final int update(TableEntity entity, Map updateCond, SQLExecutor db) {
        return EntityDao.update(db, entity, updateCond);
    }

    /**
     * <p>删除功能</p>
     * @param entity TableEntity
     * @return int
     */
    public final int delete(TableEntity entity) {
        if(DEV_DEBUG) throw new RuntimeException("开发阶段，不允许使用不带DB参数的函数！");
        SQLExecutor db = null;
        try {
            if (NULL_DB == this.db) {
                db = new SQLExecutor();
            } else {
                db = new SQLExecutor(this.db);
            }
            return delete(entity, db);
        } catch (Exception e) {
            logger.error("Exception", e);
            throw new RuntimeException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * <p>删除功能</p>
     * @param entity TableEntity
     * @param db SQLExecutor
     * @return int
     */
    public final int delete(TableEntity entity, SQLExecutor db) {
        return EntityDao.delete(db, entity);
    }

    /**
     * 把 param 参数彻底组成 sql 可用的
     */
    public String toString() {
        // Each pass finds the first remaining '?' and replaces it with the next parameter. For
        // example, "a=? and b=?" with 5 and "x?" gives "a=5 and b='x？'". The loop returns once no
        // '?' is left.
        String sql = fixSQL();
        StringBuffer sqlBuffer = new StringBuffer("");
        int i = 0;
        int loc = 0;
        while (loc > -1) {
            loc = sql.indexOf('?');
            if (loc < 0) return sql;
            // Parameters are taken in order, one per placeholder; the count of placeholders must
            // not exceed the number of parameters.
            Object param = params.get(i++);
            // Numbers and null are inlined without quotes, and every other value is wrapped in
            // single quotes.
            if (param == null || param instanceof Integer || param instanceof Long
                || param instanceof BigDecimal || param instanceof Double ||
                param instanceof Float) {
                // String.valueOf turns a null parameter into the bare word null.
                sql = sql.replaceFirst("\\?", String.valueOf(param));
            } else if (param instanceof String) {
                String tmp_param = (String) param;
                // A '?' inside a string value becomes the full-width '？', so the next indexOf does
                // not treat text already inlined as a placeholder.
                tmp_param = tmp_param.replaceAll("\\?", "？");
                // quoteReplacement makes '$' and '\' in the value literal; without it replaceFirst
                // would read them as group references or escapes.
                sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(
                                       new StringBuffer().append("'").append(
                        tmp_param).append("'").toString()));
            } else {
                // Any other type, for example a date, is inlined as its toString() text in single
                // quotes.
                sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(
                                       new StringBuffer().append("'").append(
                        param.toString()).append("'").toString()));
            }
        }
        return sqlBuffer.toString();
    }

    /*-----------------------------------------------------------
          privated techiniques methods.
      -----------------------------------------------------------*/

    /**
     * 做类型转化
     */
    protected final Object copyObjectByMap(Map source, Class destClass) {
        try {
            // destClass needs a public no-argument constructor; newInstance failures end up
            // wrapped in the RuntimeException below.
            Object dest = destClass.newInstance();
            for(Iterator it = source.keySet().iterator(); it.hasNext(); ) {
                // Keys are lower-cased to line up with bean property names; the value is read
                // under the key as given. Columns with no matching property, and null values, are
                // left unset.
                String key = (String)it.next();
                String colname = key.toLowerCase();
                // getPropertyType returns null when the bean has no property of that lower-cased
                // name, which is what the skip below relies on.
                Class clzDest = PropertyUtils.getPropertyType(dest, colname);
                // 先判断目的object中是否有此字段，如果没有，则不进行处理。
                if (clzDest == null) continue;
                Object value = source.get(key);
                if (value == null) continue;
                // Types are matched by class-name suffix, and each conversion goes through
                // toString(). For example, a BigDecimal 12 becomes Long 12, while "12.5" aimed at
                // an Integer property throws NumberFormatException.
                if (clzDest.getName().endsWith(".String")) {
                    value = value.toString();
                } else if (clzDest.getName().endsWith(".Long")) {
                    value = new Long(value.toString());
                } else if (clzDest.getName().endsWith(".BigDecimal")) {
                    value = new BigDecimal(value.toString());
                } else if (clzDest.getName().endsWith(".Integer")) {
                    value = new Integer(value.toString());
                } else {
                    // Only String, Long, BigDecimal and Integer properties are supported; a column
                    // mapped to any other type aborts the whole copy.
                    throw new RuntimeException("不支持的数据类型转化！" + clzDest.getName());
                }
                // setSimpleProperty writes a plain, non-indexed and non-nested property through
                // the bean's setter.
                PropertyUtils.setSimpleProperty(dest, colname, value);
            }
            return dest;
        } catch (Exception e) {
            logger.error("Exception", e);
            // Conversion, reflection and instantiation failures all surface as a RuntimeException
            // with the original as the cause.
            throw new RuntimeException(e);
        }
    }
}
