/*
 * Base type that forces each subclass to supply its own toString.
 */
package fd.commons.jdbc;

public abstract class AbstractSQLParamObject {
	public abstract String toString();
}
