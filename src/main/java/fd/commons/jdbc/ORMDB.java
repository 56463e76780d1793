/*
 * Maps a JavaBean to a database table named after its simple class name, and builds select,
 * insert, update and delete statements from the bean's properties. Each method walks the property
 * descriptors and keeps only properties that are writable and currently non-null. For each one it
 * appends a column fragment with a ? placeholder and hands the value to the SQLExecutor through
 * addParam, so placeholders and parameters line up by order. Null values are never written or
 * matched, so no method can set a column to null or compare one with null.
 */
package fd.commons.jdbc;

import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * <p>
 * Title: Object Relation Mapping DataBase
 * </p>
 * <p>
 * Description:对象关系型数据库映射，一个类对应数据库一张表。类的成员变量对应数据库的属性，但是，类的成员变量必须提供相应的setter与getter方法。
 * </p>
 */
public class ORMDB
{
	private static final boolean DEBUG = false;

	public ORMDB()
	{
	}

	/**
	 * 查看数据库中是否有obj映射的记录，有返回
	 * @param sqlExec SQLExecutor 连接到数据库的SQLExecutor
	 * @param obj Object 映射的对象
	 * @return Map 如果数据库没有与对象相关的记录返回空Map，有返回，返回 Map对象
	 * @throws ORMException
	 */
	public Map getMapedObject(SQLExecutor sqlExec, Object obj) throws
      ORMException
	{
		if ( (obj == null) || (sqlExec == null))
		{
			throw new ORMException("参数对象为空！");
		}
		String objName = obj.getClass().getName();
		// The table name is the class name after the last dot, e.g. fd.model.User gives User.
		objName = objName.substring(objName.lastIndexOf('.') + 1);
		StringBuffer sqlBuffer = new StringBuffer(10);
		sqlBuffer.append("select * from ").append(objName).append(" where ");
		PropertyDescriptor[] origDescriptors =
			  PropertyUtils.getPropertyDescriptors(obj);

		int len = origDescriptors.length;
		for (int i = 0; i < len; i++)
		{
			String name = origDescriptors[i].getName();
			// The writable check drops read-only properties such as the class property, which has
			// no setter.
			if (PropertyUtils.isWriteable(obj, name))
			{
				Object value = null;
				try
				{
					// The value is read through the getter, and a reflection failure is wrapped
					// with the property name.
					value = PropertyUtils.getSimpleProperty(obj, name);
				}
				catch (Exception ex)
				{
					throw new ORMException("获取对象属性值异常:" + name, ex);
				}
				// Null properties are skipped, so they neither filter rows nor use up a
				// placeholder.
				if (value != null)
				{
					sqlBuffer.append(name).append("=? and ");
					// Each addParam pairs with the ? just appended, so the loop order is the
					// parameter order.
					sqlExec.addParam(value);
				}
			}
		}
		if (sqlBuffer.lastIndexOf("=? and ") > -1)
		{
			   // Drops the trailing " and " (5 chars), e.g. "a=? and b=? and " becomes "a=? and
			   // b=?".
			   sqlBuffer.delete(sqlBuffer.length()-5, sqlBuffer.length());
		}
		else
		{
			// With every property null the where clause is dropped, so the one row of the table
			// matches.
			sqlBuffer = new StringBuffer("select * from ").append(objName);
		}

		Result rs = sqlExec.execute(sqlBuffer.toString());
		// Zero or several matching rows give an empty map rather than an error, e.g. two matches
		// return {}.
		if(rs.getRowCount() != 1) return new HashMap(0);
		return (Map) rs.toList().get(0);
	}

	/**
	 * 根据给定的sql数据执行对象，向数据库中插入给定对象的相应属性
	 * @param sqlExec SQLExecutor 数据库执行对象
	 * @param obj Object 被保存的对象，对象属性必须可读，将这些属性值、表名（同类名）、列名（同属性名）保存到数据库表中
	 * @return int 保存到数据库后影响的记录数
	 * @throws ORMException
	 */
	public int save(SQLExecutor sqlExec, Object obj) throws
		  ORMException
	{
		if ( (obj == null) || (sqlExec == null))
		{
			throw new ORMException("参数对象为空");
		}
		String objName = obj.getClass().getName();
		objName = objName.substring(objName.lastIndexOf('.') + 1);
		StringBuffer sqlBuffer = new StringBuffer(10);
		sqlBuffer.append("insert into ").append(objName).append("(");
		PropertyDescriptor[] origDescriptors =
			  PropertyUtils.getPropertyDescriptors(obj);

		int len = origDescriptors.length;
		// temp gathers one ? per column so the values list matches the column list.
		StringBuffer temp = new StringBuffer(10);
		for (int i = 0; i < len; i++)
		{
			String name = origDescriptors[i].getName();
			if (PropertyUtils.isWriteable(obj, name))
			{
				Object value = null;
				try
				{
					value = PropertyUtils.getSimpleProperty(obj, name);
				}
				catch (Exception ex)
				{
					throw new ORMException("获取对象属性值异常:" + name, ex);
				}
				// At least one non-null writable property is required.
				if (value != null)
				{
					sqlBuffer.append(name).append(",");
					temp.append("?,");
					sqlExec.addParam(value);
				}
			}
		}
		// temp is empty exactly when no column was added, which also keeps the deleteCharAt calls
		// below from running on an empty buffer.
		if (temp.length() == 0)
		{
			throw new ORMException(obj.getClass().getName() + "对象没有进行赋值！");
		}
		// e.g. "insert into User(id,name," becomes "insert into User(id,name) values(", and temp
		// "?,?," becomes "?,?".
		sqlBuffer.deleteCharAt(sqlBuffer.length() - 1).append(") values(");
		temp.deleteCharAt(temp.length() - 1);
		sqlBuffer.append(temp).append(")");
		sqlExec.execute(sqlBuffer.toString());
		return sqlExec.getNumRecordsUpdated();
	}

	/**
	 * 修改对象在数据库中的映像；
	 * @param sqlExec SQLExecutor  数据库执行对象（用来区分执行的数据库）
	 * @param objOld Object 被修改对象的属性值作为修改条件（不可为空，至少需要一个非空属性作为条件）
	 * @param objNew Object 修改后对象属性作为新值（不可为空，属性为空则不修改该列）
	 * @return int 数据库被影响的列数
	 * @throws ORMException
	 */
	public int update(SQLExecutor sqlExec, Object objOld, Object objNew) throws
		  ORMException
	{
		if ( (objOld == null) || (objNew == null) || (sqlExec == null))
		{
			throw new ORMException("参数对象为空");
		}
		String objName = objOld.getClass().getName();
		String objNewName = objNew.getClass().getName();
		// Both objects must share a class so that one table name and one property set serve both
		// the set and where parts.
		if (!objName.equals(objNewName))
			throw new ORMException("被更新数据必须是相同的对象");
		objName = objName.substring(objName.lastIndexOf('.') + 1);
		StringBuffer sqlBuffer = new StringBuffer(10);
		sqlBuffer.append("update ").append(objName).append(" set ");
		// The set parameters are added before the where parameters, matching the order of
		// placeholders in the statement.
		PropertyDescriptor[] newDescriptors =
			  PropertyUtils.getPropertyDescriptors(objNew);
		//Update Set Object
		int len = newDescriptors.length;
		for (int i = 0; i < len; i++)
		{
			String name = newDescriptors[i].getName();
			if (PropertyUtils.isWriteable(objNew, name))
			{
				Object value = null;
				try
				{
					value = PropertyUtils.getSimpleProperty(objNew, name);
				}
				catch (Exception ex)
				{
					throw new ORMException("获取对象属性值异常:" + name, ex);
				}
				if (value != null)
				{
					// Every fragment ends in "=? ,", so the last character shows whether any
					// column was set.
					sqlBuffer.append(name).append("=? ,");
					sqlExec.addParam(value);
				}
			}
		}
		// With no column set, the buffer still ends in "set ", so this check fails and the update
		// is refused.
		if (sqlBuffer.charAt(sqlBuffer.length() - 1) != ',')
		{
			throw new ORMException(objNewName + "对象没有进行赋值！");
		}
		// e.g. "set a=? ,b=? ," becomes "set a=? ,b=? " before " where " is appended.
		sqlBuffer.deleteCharAt(sqlBuffer.length() - 1).append(" where ");
		PropertyDescriptor[] oldDescriptors =
			  PropertyUtils.getPropertyDescriptors(objOld);
		//update condition Object
		int oldlen = oldDescriptors.length;
		for (int i = 0; i < oldlen; i++)
		{
			String name = oldDescriptors[i].getName();
			// objOld is read the same way, and its non-null properties become equality conditions
			// joined by and.
			if (PropertyUtils.isWriteable(objOld, name))
			{
				Object value = null;
				try
				{
					value = PropertyUtils.getSimpleProperty(objOld, name);
				}
				catch (Exception ex)
				{
					throw new ORMException("获取对象属性值异常:" + name, ex);
				}
				if (value != null)
				{
					sqlBuffer.append(name).append("=? and ");
					sqlExec.addParam(value);
				}

			}
		}
		// Unlike delete and getMapedObject, an update with no condition is rejected instead of
		// touching every row.
		if (sqlBuffer.lastIndexOf("=? and ") > -1)
		{
			sqlBuffer.delete(sqlBuffer.length() - 5, sqlBuffer.length());
			sqlExec.execute(sqlBuffer.toString());
		}
		else
		{
			throw new ORMException("对象" + objName + "设置不合法：缺少条件！");
		}
		return sqlExec.getNumRecordsUpdated();
	}

	/**
	 * 根据给定的对象与数据库中的映像比较,根据属性值与字段的比较来删除，所以，不要给多余的字段赋值，此方法范围广，如果对象属性均为空则删除指定表中的所有行
	 * objclass表名 =field列名
	 * @param sqlExec SQLExecutor ORM对应的SQL执行者
	 * @param obj Object 任何类型的对象
	 * @return int 删除行数
	 * @throws ORMException
	 */
	public int delete(SQLExecutor sqlExec, Object obj) throws
		  ORMException
	{
		if ( (obj == null) || (sqlExec == null))
		{
			throw new ORMException("参数对象为空");
		}
		String objName = obj.getClass().getName();
		objName = objName.substring(objName.lastIndexOf('.') + 1);
		StringBuffer sqlBuffer = new StringBuffer(10);
		sqlBuffer.append("delete from ").append(objName).append(" where ");
		PropertyDescriptor[] origDescriptors =
			  PropertyUtils.getPropertyDescriptors(obj);

		int len = origDescriptors.length;
		for (int i = 0; i < len; i++)
		{
			String name = origDescriptors[i].getName();
			if (PropertyUtils.isWriteable(obj, name))
			{
				Object value = null;
				try
				{
					value = PropertyUtils.getSimpleProperty(obj, name);
				}
				catch (Exception ex)
				{
					throw new ORMException("获取对象属性值异常:" + name, ex);
				}
				if (value != null)
				{
					sqlBuffer.append(name).append("=? and ");
					sqlExec.addParam(value);

				}
			}
		}
		if (sqlBuffer.lastIndexOf("=? and ") > -1)
		{
			sqlBuffer.delete(sqlBuffer.length() - 5, sqlBuffer.length());
		}
		else
		{
			// With every property null there is no where clause and every row is removed, e.g. new
			// User() empties table User.
			sqlBuffer = new StringBuffer("delete from ").append(objName);
		}

		sqlExec.execute(sqlBuffer.toString());
		return sqlExec.getNumRecordsUpdated();
	}
}
