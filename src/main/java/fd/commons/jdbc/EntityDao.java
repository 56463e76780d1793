/*
 * Builds and runs single-table SQL from a TableEntity by reflection. The table name is the
 * entity's simple class name, and each writable bean property with a non-null value becomes a
 * column condition or a column value. Each method appends placeholders to the SQL text and
 * registers the bound values with the SQLExecutor in that same order, then calls execute. The
 * executor's pending parameter list is therefore shared state that must line up with the
 * statement. Update variants also write the entity's getNullColumnNames as literal "=null"
 * assignments, and the key-based updates route isPrimaryKey properties into the where clause.
 */
package fd.commons.jdbc;

import fd.commons.TableEntity;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class EntityDao {
	
	/**
	 * Written to only in getMapedObject, when an entity yields no condition at all.
	 */
	private static final Log logger = LogFactory.getLog(EntityDao.class);
	private static final boolean DEBUG = false;
	
	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private EntityDao() {
	}
	
	/**
	 * 根据实体参数，返回其对应的记录.<br>
	 * @param sqlExec SQLExecutor实例
	 * @param obj 实体参数,确保实体成员已经赋值
	 * @return 如果返回 null，则表示记录为空
	 * @throws ORMException
	 */
	public static Map getMapedObject(SQLExecutor sqlExec, TableEntity obj)
	throws ORMException {
		if ((obj == null) || (sqlExec == null)) {
			throw new ORMException("参数对象为空！");
		}
		// The table name is the text after the last dot of the class name, e.g. "a.b.UserInfo"
		// gives "UserInfo"; with no dot, lastIndexOf returns -1 and the whole name is kept.
		String objName = obj.getClass().getName();
		objName = objName.substring(objName.lastIndexOf('.') + 1);
		StringBuffer sqlBuffer = new StringBuffer(10);
		sqlBuffer.append("select * from ").append(objName).append(" where ");
		// The descriptors include read-only ones such as "class", which the isWriteable check
		// below filters out.
		PropertyDescriptor[] origDescriptors = PropertyUtils
		.getPropertyDescriptors(obj);
		int len = origDescriptors.length;
		for (int i = 0; i < len; i++) {
			String name = origDescriptors[i].getName();
			// 如果属性不可写，则此属性不做为参数
			if (PropertyUtils.isWriteable(obj, name)) {
				Object value = null;
				try {
					value = PropertyUtils.getSimpleProperty(obj, name);
				} catch (Exception ex) {
					throw new ORMException("获取对象属性值异常:" + name, ex);
				}
				// A null property adds no condition, so only non-null values narrow the query; a
				// null value can never be matched by this method.
				if (value != null) {
					sqlBuffer.append(name).append("=? and ");
					// 参数赋值
					sqlExec.addParam(value);
				}// if	
			}
		}// for
		
		// Each condition ends in "=? and ", and deleting the last 5 characters removes the
		// trailing " and ", e.g. "where id=? and name=? and " becomes "where id=? and name=?".
		if (sqlBuffer.lastIndexOf("=? and ") > -1) {
			// 去掉 " and "
			sqlBuffer.delete(sqlBuffer.length() - 5, sqlBuffer.length());
		
			// The row count picks the outcome: 0 rows gives null, exactly 1 gives that row as a
			// Map, and 2 or more throws.
			Result rs = sqlExec.execute(sqlBuffer.toString());
			if (rs.getRowCount() < 1) {
				return null;
			}
			if (rs.getRowCount() == 1) {
				return (Map) rs.toList().get(0);
			}
			throw new ORMException("找到了多条记录，不能使用本函数！");
		} else {

			// Nothing was bound, because no property was non-null; the partial SQL still ends in "
			// where ".
			logger.error("[null object] sql=" + sqlBuffer.toString() );
			logger.error("[null object] objtect=" + obj.toString() );
			// 没有属性要添加
			throw new ORMException(obj.getClass().getName() + "对象没有进行赋值！");
		}
	}// end getMapedObject

	/**
	 * 根据实体参数，保存到库中.<br>
	 * @param sqlExec SQLExecutor实例 不能为空
	 * @param obj 实体参数,确保实体成员已经赋值
	 * @return 返回更新的记录条数
	 * @throws ORMException 当实体参数为空 或出错时，抛出异常
	 */
	public static int add(SQLExecutor sqlExec, TableEntity obj)
	throws ORMException {
		if ((obj == null) || (sqlExec == null)) {
			throw new ORMException("参数对象为空");
		}
		
		String objName = obj.getClass().getName();
		objName = objName.substring(objName.lastIndexOf('.') + 1);
		StringBuffer sqlBuffer = new StringBuffer(10);
		sqlBuffer.append("insert into ").append(objName).append("(");
		PropertyDescriptor[] origDescriptors = PropertyUtils
		.getPropertyDescriptors(obj);
		int len = origDescriptors.length;
		// Collects one "?," per chosen column, kept in step with the column names in sqlBuffer, so
		// both lists end up the same length.
		StringBuffer temp = new StringBuffer(10);
		for (int i = 0; i < len; i++) {
			String name = origDescriptors[i].getName();
			// 如果属性不可写，则此属性不做为参数
			if (PropertyUtils.isWriteable(obj, name)) {
				Object value = null;
				String seqName = null;
				try {
					value = PropertyUtils.getSimpleProperty(obj, name);
				} catch (Exception ex) {
					throw new ORMException("获取对象属性值异常:" + name, ex);
				}
					// As written, a null value always reaches continue, so null properties are
					// left out of the column list.
					if (value == null) {
						if (seqName == null) {
							continue;
						} else {
							value = "";
						}
					}
					sqlBuffer.append(name).append(",");
					temp.append("?,");
					sqlExec.addParam(value);
			}
		}// for
		// An empty placeholder list means no column was chosen; building the statement would
		// produce "insert into T() values()".
		if (temp.length() == 0) {
			throw new ORMException(obj.getClass().getName() + "对象没有进行赋值！");
		}
		// Example: "insert into T(id,name," loses its final comma and becomes "insert into
		// T(id,name) values(?,?)".
		sqlBuffer.deleteCharAt(sqlBuffer.length() - 1).append(") values(");
		temp.deleteCharAt(temp.length() - 1);
		sqlBuffer.append(temp).append(")");
		sqlExec.execute(sqlBuffer.toString());
		// Reports the executor's count of rows affected by the statement just run.
		return sqlExec.getNumRecordsUpdated();
	}// add

	/**
	 * 根据一个老的实体，更新为一个新的实体参数.<br>
	 * 
	 * @param sqlExec SQLExecutor实例 不能为空
	 * @param objOld 老的实体参数,确保实体成员已经赋值
	 * @param objNew 新的实体参数，确保实体成员已经赋值
	 * @return 返回更新的记录条数
	 * @throws ORMException 当实体参数为空 或出错时，抛出异常
	 */
	public static int update(SQLExecutor sqlExec, TableEntity objOld, TableEntity objNew)
	throws ORMException {
		if ((objOld == null) || (objNew == null) || (sqlExec == null)) {
			throw new ORMException("参数对象为空");
		}
		String objName = objOld.getClass().getName();
		String objNewName = objNew.getClass().getName();
		// Full class names are compared, so both entities map to the same table name.
		if (!objName.equals(objNewName)) {
			throw new ORMException("被更新数据必须是相同的对象");
		}

		objName = objName.substring(objName.lastIndexOf('.') + 1);
		StringBuffer sqlBuffer = new StringBuffer(10);
		sqlBuffer.append("update ").append(objName).append(" set ");
		// The set clause comes from objNew and the where clause from objOld. Set values are bound
		// first and condition values second, matching the placeholder order.
		PropertyDescriptor[] origDescriptors = PropertyUtils
		.getPropertyDescriptors(objNew);
		int len = origDescriptors.length;
		for (int i = 0; i < len; i++) {
			String name = origDescriptors[i].getName();
			// 如果属性不可写，则此属性不做为参数
			if (PropertyUtils.isWriteable(objNew, name)) {
				Object value = null;
				try {
					value = PropertyUtils.getSimpleProperty(objNew, name);
				} catch (Exception ex) {
					throw new ORMException("获取对象属性值异常:" + name, ex);
				}
				if (value != null) {
					sqlBuffer.append(name).append("=? ,");
					// 参数赋值
					sqlExec.addParam(value);
				}
			}
		}
		// Null columns carry no placeholder, so they add SQL text but no bound parameter.
		Set nullColumns = objNew.getNullColumnNames();
		for(Iterator it = nullColumns.iterator(); it.hasNext(); ) {
			String name = (String) it.next();
			sqlBuffer.append(name).append("=null ,");
		}
		// The buffer ends in ',' only if at least one assignment was appended; otherwise it still
		// ends with "set ".
		if (sqlBuffer.charAt(sqlBuffer.length() - 1) != ',') {
			throw new ORMException(objNewName + "对象没有进行赋值！");
		}
		// Removes the final comma, leaving e.g. "set a=? ,b=null " before " where ".
		sqlBuffer.deleteCharAt(sqlBuffer.length() - 1).append(" where ");
		origDescriptors = PropertyUtils.getPropertyDescriptors(objOld);
		int oldlen = origDescriptors.length;
		for (int i = 0; i < oldlen; i++) {
			String name = origDescriptors[i].getName();
			// 如果属性不可写，则此属性不做为参数
			if (PropertyUtils.isWriteable(objOld, name)) {
				Object value = null;
				try {
					value = PropertyUtils.getSimpleProperty(objOld, name);
				} catch (Exception ex) {
					throw new ORMException("获取对象属性值异常:" + name, ex);
				}
				if (value != null) {
					sqlBuffer.append(name).append("=? and ");
					// 参数赋值
					sqlExec.addParam(value);
				}
			}
		}
		// 设置的属性值不足以更新记录
 		if (sqlBuffer.lastIndexOf("=? and ") > -1) {
			// Trims the trailing " and " exactly as in getMapedObject.
			sqlBuffer.delete(sqlBuffer.length() - 5, sqlBuffer.length());
			sqlExec.execute(sqlBuffer.toString());
			return sqlExec.getNumRecordsUpdated();
		} else {
			throw new ORMException("对象" + objName + "设置不合法：缺少条件！");
		}
	}// update

	/**
	 * 更新obj对象到库中(以主键为更新条件)<br>
	 * 对象中不为null的非主键属性作为更新值<br>
	 * 请确保传入obj中的主键都有值, 主键为null时抛出异常.<br>
	 * 如果没有设置任何主键,抛出异常.<br>
	 * @param sqlExec SQLExecutor实例 不能为空
	 * @param obj 实体参数
	 * @return 返回更新的记录条数
	 */
	public static int update(SQLExecutor sqlExec, TableEntity obj) {
		// Unlike the ORMException methods, this overload reports every problem with an unchecked
		// exception.
		if (null == sqlExec || null == obj) {
			throw new IllegalArgumentException("Argument Can not null!");
		}
		String objName = obj.getClass().getName();
		objName = objName.substring(objName.lastIndexOf('.') + 1);
		
		// Values are held here and handed to sqlExec only just before execute. A failure during
		// building therefore leaves the executor's parameters untouched.
		List params = new ArrayList();
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("update ").append(objName).append(" set ");
		
		String name = null;
		Object value = null;
		PropertyDescriptor[] origDescriptors = PropertyUtils
				.getPropertyDescriptors(obj);
		int len = origDescriptors.length;
		// Holds {name, value} pairs so that key conditions can be appended after all set columns
		// and their values.
		List primarykeys = new ArrayList(1);
		for (int i = 0; i < len; i++) {
			name = origDescriptors[i].getName();
			// 如果属性不可写，则此属性不做为参数
			if (PropertyUtils.isWriteable(obj, name)) {
				try {
					value = PropertyUtils.getSimpleProperty(obj, name);
					// Primary keys never appear in the set clause, and a null key aborts the
					// update.
					if (obj.isPrimaryKey(name)) { // 收集主键
						if (null == value) {
							throw new RuntimeException("primary key ["
									+ name + "] can not null!");
						}
						primarykeys.add(new Object[]{name, value});
					} else if (null != value) {
						sqlBuffer.append(name).append("=? ,");
						params.add(value);
					}
				} catch (NoSuchMethodException ex) {
					throw new RuntimeException(name + " NoSuchMethodException!", ex);
				} catch (IllegalAccessException ex) {
					throw new RuntimeException(name + " IllegalAccessException!", ex);
				} catch (InvocationTargetException ex) {
					throw new RuntimeException(name + " InvocationTargetException!", ex);
				}
			}
		}
		// Only non-null, non-key properties count here; null columns are appended later and cannot
		// satisfy this check.
		if (params.isEmpty()) {
			throw new RuntimeException("Nothing column be updated?");
		}
		if (primarykeys.size() < 1) {
			throw new RuntimeException("Table ["+objName+"] has not primary key, so can not using me!");
		}
		// Null columns are written after the valued assignments and before the trailing comma is
		// removed.
		Set nullColumns = obj.getNullColumnNames();
		for(Iterator it = nullColumns.iterator(); it.hasNext(); ) {
			name = (String) it.next();
			sqlBuffer.append(name).append("=null ,");
		}
		sqlBuffer.deleteCharAt(sqlBuffer.length() - 1).append(" where ");
		
		Object[] onepk = null;
		final int size = primarykeys.size();
		// Keys are appended in descriptor order, and their values go after the set values,
		// matching the placeholder order.
		for (int i=0; i<size; i++) {
			onepk = (Object[]) primarykeys.get(i);
			name = (String) onepk[0];
			sqlBuffer.append(name).append("=? and ");
			params.add(onepk[1]);
		}
		// 设置的属性值不足以更新记录
 		if (sqlBuffer.lastIndexOf("=? and ") > -1) {
			sqlBuffer.delete(sqlBuffer.length() - 5, sqlBuffer.length());
			// The values are bound in the order set values, then key values.
			for (int i = 0; i < params.size(); i++) {
				sqlExec.addParam(params.get(i));
			}
			
			sqlExec.execute(sqlBuffer.toString());
			
			return sqlExec.getNumRecordsUpdated();
		} else {
			throw new RuntimeException("Object:["+objName+"] all properties is null!");
		}
	}
	
	/**
	 * 更新obj对象到库中(以主键及附加条件为更新条件)<br>
	 * 对象中不为null的非主键属性作为更新值<br>
	 * 主键为null的字段不作为更新条件.<br>
	 * 如果没有设置任何主键,抛出异常.<br>
	 * @param sqlExec SQLExecutor实例 不能为空
	 * @param obj 实体参数
	 * @param updateCond 附加修改条件(如versionId字段)
	 * @return 返回更新的记录条数
	 */
	public static int update(SQLExecutor sqlExec, TableEntity obj, Map updateCond) {
		// updateCond must not be null, but it may be empty, in which case only the keys form the
		// condition.
		if (null == sqlExec || null == obj || updateCond == null) {
			throw new IllegalArgumentException("Argument Can not null!");
		}
		
		String objName = obj.getClass().getName();
		objName = objName.substring(objName.lastIndexOf('.') + 1);
		
		List params = new ArrayList();
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("update ").append(objName).append(" set ");
		
		String name = null;
		Object value = null;
		PropertyDescriptor[] origDescriptors = PropertyUtils
				.getPropertyDescriptors(obj);
		int len = origDescriptors.length;
		List primarykeys = new ArrayList(1);
		for (int i = 0; i < len; i++) {
			name = origDescriptors[i].getName();
			// 如果属性不可写，则此属性不做为参数
			if (PropertyUtils.isWriteable(obj, name)) {
				try {
					value = PropertyUtils.getSimpleProperty(obj, name);
					if (obj.isPrimaryKey(name)) { // 收集主键
						// A null key is skipped rather than rejected, so a composite key can be
						// matched on a subset of its columns.
						if (null == value) { // 主键为null则不作update的条件
							continue;
						}
						primarykeys.add(new Object[]{name, value});
					} else if (null != value) {
						sqlBuffer.append(name).append("=? ,");
						params.add(value);
					}
				} catch (NoSuchMethodException ex) {
					throw new RuntimeException(name + " NoSuchMethodException!", ex);
				} catch (IllegalAccessException ex) {
					throw new RuntimeException(name + " IllegalAccessException!", ex);
				} catch (InvocationTargetException ex) {
					throw new RuntimeException(name + " InvocationTargetException!", ex);
				}
			}
		}
		if (params.isEmpty()) {
			throw new RuntimeException("Nothing column be updated?");
		}
		
		// At least one non-null key is required, so this overload never updates every row of the
		// table.
		if (primarykeys.size() < 1) {
			// 禁止全表修改
			throw new RuntimeException("Table ["+objName+"] has not primary key, so can not using me!");
		}
		// add "nullable fields"
		Set nullColumns = obj.getNullColumnNames();
		for(Iterator it = nullColumns.iterator(); it.hasNext(); ) {
			name = (String) it.next();
			sqlBuffer.append(name).append("=null ,");
		}
		sqlBuffer.deleteCharAt(sqlBuffer.length() - 1).append(" where ");
		
		Object[] onepk = null;
		final int size = primarykeys.size();
		for (int i=0; i<size; i++) {
			onepk = (Object[]) primarykeys.get(i);
			name = (String) onepk[0];
			sqlBuffer.append(name).append("=? and ");
			params.add(onepk[1]);
		}
		// 设置的属性值不足以更新记录
 		if (sqlBuffer.lastIndexOf("=? and ") > -1) {
			sqlBuffer.delete(sqlBuffer.length() - 5, sqlBuffer.length());
			// 处理额外修改条件
			Set paramsSet = updateCond.entrySet();
			Iterator it = paramsSet.iterator();
			while (it.hasNext()) {
				Map.Entry condEntry = (Map.Entry) it.next();
				String cond = (String)condEntry.getKey();
				Object condValue = condEntry.getValue();
				sqlBuffer.append(" and ").append(cond).append("=?");
				params.add(condValue);
			}
			
			// All values are bound only after the SQL is complete, so the executor sees either
			// every parameter or none.
			for (int i = 0; i < params.size(); i++) {
				sqlExec.addParam(params.get(i));
			}
			sqlExec.execute(sqlBuffer.toString());
			
			return sqlExec.getNumRecordsUpdated();
		} else {
			throw new RuntimeException("Object:["+objName+"] all properties is null!");
		}
	}
	
	/**
	 * 根据实体参数，去除库中记录.<br>
	 * @param sqlExec SQLExecutor实例 不能为空
	 * @param obj 实体参数,确保实体成员已经赋值
	 * @return int
	 * @throws ORMException 当实体参数为空 或出错时，抛出异常
	 */
	public static int delete(SQLExecutor sqlExec, TableEntity obj)
	throws ORMException {
		if ((obj == null) || (sqlExec == null)) {
			throw new ORMException("参数对象为空");
		}
		String objName = obj.getClass().getName();
		objName = objName.substring(objName.lastIndexOf('.') + 1);
		StringBuffer sqlBuffer = new StringBuffer(10);
		sqlBuffer.append("delete from ").append(objName).append(" where ");
		PropertyDescriptor[] origDescriptors = PropertyUtils
		.getPropertyDescriptors(obj);
		int len = origDescriptors.length;
		for (int i = 0; i < len; i++) {
			String name = origDescriptors[i].getName();
			// 如果属性不可写，则此属性不做为参数
			if (PropertyUtils.isWriteable(obj, name)) {
				Object value = null;
				try {
					value = PropertyUtils.getSimpleProperty(obj, name);
				} catch (Exception ex) {
					throw new ORMException("获取对象属性值异常:" + name, ex);
				}
				if (value != null) {
					sqlBuffer.append(name).append("=? and ");
					// 参数赋值
					sqlExec.addParam(value);
				}
			}
		}
		// If no property is non-null, the statement is rebuilt without " where " and deletes every
		// row of the table.
		if (sqlBuffer.lastIndexOf("=? and ") > -1) {
			// 去掉 " and "
			sqlBuffer.delete(sqlBuffer.length() - 5, sqlBuffer.length());
		} else {
			// 没有条件时删除全部记录
			sqlBuffer = new StringBuffer("delete from ").append(objName);
		}
		// Returns the executor's count of deleted rows.
		sqlExec.execute(sqlBuffer.toString());
		return sqlExec.getNumRecordsUpdated();
	}// delete

	/**
	 * 根据实体参数，返回其对应的记录集.<br>
	 * @param sqlExec SQLExecutor实例 不能为空
	 * @param obj 实体参数,确保实体成员已经赋值
	 * @return Result
	 * @throws ORMException 当实体参数为空 或出错时，抛出异常
	 */
	public static Result queryForList(SQLExecutor sqlExec, TableEntity obj)
	throws ORMException {
		// Null arguments raise IllegalArgumentException here, not ORMException.
		if (sqlExec == null) {
			throw new IllegalArgumentException("SQLExecutor对象不能为空！");
		}
		if (obj == null) {
			throw new IllegalArgumentException("参数对象为空！");
		}
		
		String objName = obj.getClass().getName();
		objName = objName.substring(objName.lastIndexOf('.') + 1);
		
		StringBuffer sqlBuffer = new StringBuffer(10);
		sqlBuffer.append("select * from ").append(objName).append(" where ");
		
		PropertyDescriptor[] origDescriptors = PropertyUtils
		.getPropertyDescriptors(obj);
		int len = origDescriptors.length;
		// Condition values are buffered and bound only once the SQL text is final.
		List params = new ArrayList();
		for (int i = 0; i < len; i++) {
			String name = origDescriptors[i].getName();
			// 如果属性不可写，则此属性不做为参数
			if (PropertyUtils.isWriteable(obj, name)) {
				Object value = null;
				try {
					value = PropertyUtils.getSimpleProperty(obj, name);
				} catch (Exception ex) {
					throw new ORMException("获取对象属性值异常:" + name, ex);
				}
				if (value != null) {
					sqlBuffer.append(name).append("=? and ");
					// 参数赋值
					params.add(value);
				}
			}
		}
		String sql = null;
		// With no non-null property, the query selects all rows of the table without a where
		// clause.
		if (sqlBuffer.lastIndexOf("=? and ") > -1) {
			// 去掉 " and "
			sqlBuffer.delete(sqlBuffer.length() - 5, sqlBuffer.length());
			sql = sqlBuffer.toString();
		} else {
			// 没有条件要添加
			sql = new StringBuffer().append("select * from ").append(objName).toString();
		}
		Result rs = null;
		final int plen = params.size();
		// Binding happens just before execute, in the order the placeholders were appended.
		for (int i = 0; i < plen; i++) {
			sqlExec.addParam(params.get(i));
		}
		rs = sqlExec.execute(sql);
		return rs;
	}
}
