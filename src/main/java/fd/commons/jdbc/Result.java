package fd.commons.jdbc;

import fd.commons.helper.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 查询结果集：每行是一个Map（字段名小写），快速查询时每行是一个Object数组
 */
public class Result {
	private List rows;
	private Page page = null;

	public Result(List rows) {
		this.rows = rows;
	}

	public int getRowCount() {
		return rows.size();
	}

	public List toList() {
		return rows;
	}

	/**
	 * The keys of the first row; empty when there is no row or the rows are arrays.
	 */
	public List getColumnsName() {
		List names = new ArrayList();
		if (rows.size() > 0 && rows.get(0) instanceof Map) {
			names.addAll(((Map) rows.get(0)).keySet());
		}
		return names;
	}

	public int getInt(int row, String columnName) {
		return new ResultRow((Map) rows.get(row)).getInt(columnName);
	}

	/**
	 * One &lt;row&gt; element per row, holding one element per column with the escaped value; a
	 * null value gives an empty element.
	 */
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rows.size(); i++) {
			Map row = (Map) rows.get(i);
			sb.append("<row>");
			for (Iterator it = row.entrySet().iterator(); it.hasNext();) {
				Map.Entry col = (Map.Entry) it.next();
				Object value = col.getValue();
				sb.append("<").append(col.getKey()).append(">");
				if (value != null) {
					sb.append(StringHelper.escapeXml(value.toString()));
				}
				sb.append("</").append(col.getKey()).append(">");
			}
			sb.append("</row>");
		}
		return sb.toString();
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}
}
