package fd.commons.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConstructorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResultRow	{
	private static final Log logger = LogFactory.getLog(ResultRow.class);
	private static int toStringFormatWidth = 20;
	private Map map = null;

	
	public ResultRow()	{
		this.map = new HashMap();
	}

	/**
	 * The given map is stored, not copied, so setObject changes show through toMap and in the
	 * caller's map.
	 */
	public ResultRow(Map map)	{
		this.map = map;
	}

/*
	Constructor - Create a new row backed by the given map.
	The column names are not used.
*/

	public ResultRow(Map map, String[] columnNames)	{
		this.map = map;
	}
	
	public Map toMap(){
		return this.map;
	}

/*
	Return a List containing all the column names in the row.
*/
	public List getColumnNames()	{
		List colsName = new ArrayList();
		
		Map row = this.map;
		
		for (Iterator it=row.keySet().iterator();it.hasNext();){
			colsName.add(it.next());
		}
		return colsName;
	}

/*
	Return the number of columns in the row.
*/
	public int getColCount()	{
		return this.map.size();
	}

	// ---------------------- Get Methods ------------------------
	
/*
	Return the java.lang.Object that represents the column value for the column
	named <code>columName</code>.
*/
	public Object getObject(String columnName)	{
		// Keys are lowercased before every lookup, so a supplied map must use lowercase column
		// names or every getter sees null. A null columnName throws NullPointerException.
		return this.map.get(columnName.toLowerCase());
	}
	
	public void setObject(String columnName, Object obj)	{
		this.map.put(columnName.toLowerCase(), obj);
	}

/*
	Return the int value for the column named <code>columName</code>.
*/
	public int getInt(String columnName)	{
		Object o = getObject(columnName);
		if (o == null)	
			throw new RuntimeException("column=" + columnName + " is null!");
		
		// A Long is narrowed by dropping its high bits, so 4294967297 gives 1. Any type not listed
		// must be a BigDecimal, or a ClassCastException is thrown.
		if (o instanceof java.lang.Integer)	
			return ((java.lang.Integer) o).intValue();
		else if (o instanceof java.lang.Long)	
			return ((Long) o).intValue();
		else if (o instanceof java.lang.String)	
			return new Integer((String)o);
		else
			return ((BigDecimal) o).intValue();
	}

/*
 * Return the int value for the column named display as a java Integer
 */
	public Integer getInteger(String columnName)	{
		Object o = getObject(columnName);
		if (o == null)	
			return null;
		// Other types are parsed from toString(), so a BigDecimal of 12.5 throws
		// NumberFormatException.
		if (o instanceof java.lang.Integer)	
			return (java.lang.Integer) o;
		else if (o instanceof java.lang.Long)	
			return new Integer(((Long) o).intValue());
		else
			return new Integer(o.toString());
	}


/*
	Return the long value for the column named <code>columName</code>.
*/
	public long getLong(String columnName)	{
		Object o = getObject(columnName);
		if (o == null)	
			throw new RuntimeException("column=" + columnName + " is null!");
			
		if (o instanceof java.lang.Long)	
			return ((Long) o).longValue();		
		else if (o instanceof java.lang.Integer)	
			return ((Integer) o).longValue();
		else if (o instanceof java.lang.String)	
			return new Long((String)o).longValue();
		else
			return ((BigDecimal) o).longValue();		
	}
	
	public Long getLongObject(String columnName)	{
		Object o = getObject(columnName);
		if (o == null)	
			return null;
		// Values that are neither Long nor Integer must be BigDecimal, or a ClassCastException is
		// thrown.
		if (o instanceof java.lang.Long)	
			return (Long)o;		
		else if (o instanceof java.lang.Integer)	
			return new Long(((Integer) o).longValue());
		else
			return new Long(((BigDecimal) o).longValue());		
	}

/*
	Return the java.lang.String value for the column named <code>columName</code>.
	A null value is returned as an empty string.
*/
	public String getString(String columnName)	{
		Object o = getObject(columnName);
		// Null and an empty string give the same result, so use isNull to tell them apart.
		if (o == null) return "";

		if (o instanceof java.lang.String)	{
			return (java.lang.String) o;
		} else if (o instanceof BigDecimal) {
			BigDecimal b = (BigDecimal) o;
			return b.toString(); 
		} else if (o instanceof Long) {
			return (((Long)o).toString());
		} else if (o instanceof Integer) {
			return (((Integer)o).toString());
		} else if ((o instanceof Date) || (o instanceof Timestamp)) {
			return "" + getDate(columnName);
		} else {
			return o.toString(); 
		}
	}

	public void setValue(String columnName,	String newValue)	{
		setObject(columnName,newValue);
	}
	
/*
	Return the boolean value for the column named <code>columName</code>.
*/
	public boolean getBoolean(String columnName)	{
		Object o = getObject(columnName);
		if (o == null)	
			throw new RuntimeException("column=" + columnName + " is null!");
		
		// Any value that is not a Boolean throws ClassCastException.
		return ((Boolean) o).booleanValue();
	}
	
/*
	Return the java.sql.Date value for the column named <code>columName</code>.
*/
	public Date getDate(String columnName)	{
		Object o = getObject(columnName);
		if (o == null)	
			return null;
		// The Timestamp's milliseconds are kept, but java.sql.Date prints only the date part.
		if (o instanceof java.sql.Timestamp)	{
			return new Date(((Timestamp) o).getTime());
		} else {
			return (Date) o;
		}
	}

/*
	Return the java.sql.Time value for the column named <code>columName</code>.
*/
	public Time getTime(String columnName)	{
		Object o = getObject(columnName);
		if (o == null)	
			return null;
		return (Time) o;
	}

/*
	Return the java.sql.Timestamp value for the column named <code>columName</code>.
*/
	public Timestamp getTimestamp(String columnName)	{
		Object o = getObject(columnName);
		if (o == null)	
			return null;
		if (o instanceof java.sql.Date)	{
			return new Timestamp(((Date) o).getTime());
		} else {
			return (Timestamp) o;
		}
	}

/*
	Return the java.math.BigDecimal value for the column named <code>columName</code>.
	May return null.
*/
	public BigDecimal getBigDecimal(String columnName)	{
		Object o = getObject(columnName);
		if (o == null)	
			return null;
		
		if (o instanceof java.math.BigDecimal)	{
			return (BigDecimal) o;
		} else {
			return new BigDecimal(o.toString());
		}
	}

/*
	Return the java.math.BigDecimal value for the column named <code>columName</code>.
	Never returns null.
*/
	public BigDecimal getBigDecimalNotNull(String columnName)	{
		Object o = getObject(columnName);
		// A null column gives zero instead of null.
		if (o == null)	
			return new BigDecimal(0d);
		
		if (o instanceof java.math.BigDecimal)	{
			return (BigDecimal) o;
		} else {
			return new BigDecimal(o.toString());
		}
	}

/*
	Return the double value for the column named <code>columName</code>.
*/
	public double getDouble(String columnName)	{
		Object o = getObject(columnName);
		if (o == null)	
			throw new RuntimeException("column=" + columnName + " is null!");

		if (o instanceof java.math.BigDecimal)	{
			BigDecimal b = (BigDecimal) o;
			return b.doubleValue();
		} else {
			// Only BigDecimal and Double are accepted; other types throw ClassCastException.
			Double d = (Double) o;
			return d.doubleValue();
		}
	}

/*
	Return the float value for the column named <code>columName</code>.
*/
	public double getFloat(String columnName)	{
		Object o = getObject(columnName);
		if (o == null)	
			throw new RuntimeException("column=" + columnName + " is null!");

		// The float is widened to double, so 0.1 comes back as 0.10000000149011612.
		if (o instanceof java.math.BigDecimal)	{
			BigDecimal b = (BigDecimal) o;
			return b.floatValue();
		} else {
			Float f = (Float) o;
			return f.floatValue();
		}
	}
	
	/**
	 * Map keys are matched against bean property names, so only lowercase property names get
	 * values. Any failure is logged and returns null.
	 */
	public Object toEntity(Class beanClass){
		Map rowMap = this.map;
		
		try {
			// instantiate the bean through its no-argument constructor, then copy the row values into it
			Object obj = ConstructorUtils.invokeConstructor(beanClass,null);
			BeanUtils.populate(obj,rowMap);
			return obj;
		} catch (Exception e)	{
			logger.error("toEntity Exception : " + beanClass.getName(), e);
			return null;
		}
	}
	
	public boolean isNull(String columnName){
		Object o = getObject(columnName);
		return o == null;
	}
	
	/*
	 * Restituisce una rappresentazione string della riga
	 */
	public String toString() {
		StringBuffer out = new StringBuffer("\n");
		// Column order follows the map's iteration order. Both loops use this one list, so the
		// headers and values line up.
		List columnNames = this.getColumnNames();
		
		// prima riga : nomi colonna
		for (int col = 0; col < columnNames.size(); col++) {
			
			//scrivi la colonna (a toStringFormatWidth caratteri)
			String formattedColName = this.formatWithSpaces((String) columnNames.get(col));
			out.append(formattedColName);
		}
		// Trims one trailing pad space from the last cell; an empty row has none.
		if (columnNames.size() > 0)
			out.deleteCharAt(out.length() - 2);
		int len = out.length();
		out.append("\n");
		// len counts the leading "\n", so len-1 dashes match the header width: 3 columns give 60
		// dashes.
		for(int i=0;i<len-1;i++)	{
			out.append("-");
		}
		out.append("\n");
		
		// scrivi valori
		for (int col = 0; col < columnNames.size(); col++) {
			String formattedColName = null;
			String columnName = (String) columnNames.get(col);
			if (isNull(columnName))
				formattedColName = formatWithSpaces("NULL");
			else formattedColName = formatWithSpaces(this.getString(columnName));
			
			out.append(formattedColName);
		}
		out.deleteCharAt(out.length() - 2);
		out.append("\n");
		
		return out.toString();
	}

	/**
	 * Pads s with spaces to 20 characters, or cuts it to 20, so a 25-character value loses its
	 * last 5.
	 */
	private String formatWithSpaces(String s) {

		StringBuffer sb = new StringBuffer(s);
		int width = toStringFormatWidth;
		int len = s.length();
		if (len < width) {
			for (int i = 0; i < width - len; i++) {
				sb.append(" ");
			}
			return sb.toString();
		} else
			return sb.substring(0, width);
	}

}
