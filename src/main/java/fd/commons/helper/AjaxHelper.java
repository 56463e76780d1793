package fd.commons.helper;

import fd.commons.jdbc.Result;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public final class AjaxHelper {
	private AjaxHelper() {
	}

	/**
	 * A String goes in as is, and null as ""; a Result becomes a JSON array with one object per
	 * row, plus its column names under paramName + "ColumnNames". Any other type throws.
	 */
	public static void addJSON(JSONObject json, String paramName,
			Object paramValue) {
		if (paramValue == null) {
			paramValue = "";
		}
		if (paramValue instanceof String) {
			String param = (String) paramValue;
			if (param == null) {
				param = "";
			}
			json.put(paramName, param);
		} else if (paramValue instanceof Result) {
			Result param = (Result) paramValue;

			if (param == null) {
				json.put(paramName, "");
			} else {
				JSONArray result = new JSONArray();
				// Each row object is built from the entry at the same index in toList().
				for (int i = 0; i < param.getRowCount(); i++) {
					JSONObject jsonRow = JSONObject.fromObject(param.toList()
							.get(i));
					result.add(jsonRow);
				}

				json.put(paramName, result);
			}
			JSONArray jsonCols = JSONArray.fromObject(param.getColumnsName());
			json.put(paramName + "ColumnNames", jsonCols);
		} else {
			throw new RuntimeException("Unsupport parameter type : "
					+ paramValue.getClass().getName());
		}
	}

	/**
	 * Returns the value wrapped in an element named paramName, a String with '&', '<' and '>'
	 * escaped and null as an empty element; the json argument is not used.
	 */
	public static String addXML(JSONObject json, String paramName,
			Object paramValue) {
		if (paramValue == null) {
			paramValue = "";
		}
		if (paramValue instanceof String) {
			String param = (String) paramValue;
			if (param == null) {
				param = "";
			}
			return genXmlNode(paramName, StringHelper.escapeXml(param));
		}
		if (paramValue instanceof Result) {
			Result param = (Result) paramValue;

			if (param == null) {
				return genXmlNode(paramName, "");
			}

			return genXmlNode(paramName, param.toXML());
		}
		throw new RuntimeException("Unsupport parameter type : "
				+ paramValue.getClass().getName());
	}

	/**
	 * nodeText is inserted verbatim; addXML escapes a String before.
	 */
	private static String genXmlNode(String nodeName, String nodeText) {
		return "<" + nodeName + ">" + nodeText + "</" + nodeName + ">";
	}

}
