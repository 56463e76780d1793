/*
 * Package-private class holding only a private column name field, with no methods.
 */
package fd.commons.jdbc;

class ColumnMeta {
	private String columnName = null;
}
