/*
 * Error raised by ORMDB for null arguments, unreadable bean properties, or beans giving no usable
 * column.
 */
package fd.commons.jdbc;

import fd.commons.exception.NestedRuntimeException;

/**
 * <p>Title: 对象映射数据库异常 </p>
 * <p>Description: ORM对象关系型数据库映射中抛出的异常</p>
 */
public class ORMException extends NestedRuntimeException
{
	public ORMException(String msg)
	{
		super(msg);
	}
	public ORMException(String msg, Throwable ex)
	{
		super(msg,ex);
	}
}
