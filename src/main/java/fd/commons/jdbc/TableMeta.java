/*
 * Holds metadata for the columns of one table in two structures: an ordered list of column names,
 * and one map keyed by the column name plus a suffix ("-IsNullable", "-ColumnType",
 * "-PrecisionScale", "-ColumnTypeName"). Each setter stores under its suffix and the matching
 * getter reads it back. When nothing was stored, the getters return Integer.MIN_VALUE, false or
 * null. toString only walks the name list, so metadata set for a column never added there is not
 * printed.
 */
package fd.commons.jdbc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableMeta {

	private List columnNames = new ArrayList();
	private Map columnMeta = new HashMap();

	public boolean IsNullableColumn(String columnName) {
		// Nullability is stored as the string "true" or "false". A missing key gives null, which
		// reads as false.
		String info = (String) columnMeta.get(columnName + "-IsNullable");
		if ("true".equals(info))
			return true;
		return false;
	}
	public void setColumnIsNullable(String columnName, boolean isNullable) {
		if (isNullable){
			columnMeta.put(columnName + "-IsNullable", "true");
		}else{
			columnMeta.put(columnName + "-IsNullable", "false");
		}
	}

	public int getColumnType(String columnName) {
		// The type is wrapped in a one-element array so it shares the map with the two-element
		// precision/scale entry. The length check returns MIN_VALUE for any other shape.
		int[] type = (int[]) columnMeta.get(columnName + "-ColumnType");
		if (type != null && type.length == 1)
			return type[0];
		return Integer.MIN_VALUE;
	}
	public void setColumnType(String columnName, int type) {
		int[] types = new int[1];
		types[0] = type;
		columnMeta.put(columnName + "-ColumnType", types);
	}

	public int getStringColumnLength(String columnName){
		// This reads the same slot as getPrecision, so it returns the precision given to
		// setPrecisionScale.
		int[] type = (int[]) columnMeta.get(columnName + "-PrecisionScale");
		if (type != null && type.length == 2)
			return type[0];
		return Integer.MIN_VALUE;
	}
	public int getPrecision(String columnName) {
		int[] type = (int[]) columnMeta.get(columnName + "-PrecisionScale");
		if (type != null && type.length == 2)
			return type[0];
		return Integer.MIN_VALUE;
	}
	public int getScale(String columnName) {
		int[] type = (int[]) columnMeta.get(columnName + "-PrecisionScale");
		if (type != null && type.length == 2)
			return type[1];
		return Integer.MIN_VALUE;
	}
	public void setPrecisionScale(String columnName,int precision,int scale) {
		int[] psi = new int[2];
		psi[0]=precision;
		psi[1]=scale;
		// For example, setPrecisionScale("AMT", 10, 2) stores [10, 2], so getPrecision gives 10
		// and getScale gives 2.
		columnMeta.put(columnName + "-PrecisionScale", psi);
	}

	public String getColumnTypeName(String columnName) {
		return (String) columnMeta.get(columnName + "-ColumnTypeName");
	}
	public void setColumnTypeName(String columnName, String typeName) {
		columnMeta.put(columnName + "-ColumnTypeName", typeName);
	}

	public List getColumnNames() {
		// Returns the list itself, so a caller's changes show up in toString.
		return columnNames;
	}
	public void addColumnNames(String columnName) {
		// Duplicates are not checked; a name added twice is printed twice.
		this.columnNames.add(columnName);
	}
	public String toString() {
		String str = "";
		for (int i=0; i<columnNames.size(); i++) {
			String colName = (String) columnNames.get(i);
			String tab = "\t\t\t";
			// Names longer than 13 characters get two tabs instead of three to keep the fields
			// roughly aligned, e.g. "CUSTOMER_NAME_X" (15 characters) gets two.
			if (colName.length() > 13) {
				tab = "\t\t";
			}
			str += "\n[" + colName + "]" + tab
				+ " type="       + getColumnType(colName)
				+ ", typeName="  + getColumnTypeName(colName)
				+ ", Precision=" + getPrecision(colName)
				+ ", Scale="     + getScale(colName)
				+ ", isNull="    + IsNullableColumn(colName);
		}
		return str;
	}

}
