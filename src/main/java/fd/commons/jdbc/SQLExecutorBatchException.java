/*
 * Subtype of SQLExecutorException whose two constructors pass the message and cause straight to
 * it.
 */
package fd.commons.jdbc;

public class SQLExecutorBatchException extends SQLExecutorException{

	public SQLExecutorBatchException (String msg) {super(msg);}
	
	public SQLExecutorBatchException (String msg, Throwable ex) {super(msg, ex);}
}
