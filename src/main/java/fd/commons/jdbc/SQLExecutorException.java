/*
 * Carries a message and an optional underlying Throwable by passing both straight to the
 * NestedRuntimeException constructors.
 */
package fd.commons.jdbc;

import fd.commons.exception.NestedRuntimeException;

public class SQLExecutorException extends NestedRuntimeException{

	public SQLExecutorException (String msg) {super(msg);}
	
	public SQLExecutorException (String msg, Throwable ex) {super(msg, ex);}
}
