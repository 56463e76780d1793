package fd.commons.helper;

import fd.util.gencode.Generator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class StringHelper {
	private StringHelper() {
	}

	/**
	 * Replaces every oldString in text with the number, e.g. ("limit n", "n", 5) gives "limit 5".
	 */
	public static String replace(String text, String oldString, int newValue) {
		return Generator.replace(text, oldString, String.valueOf(newValue));
	}

	/**
	 * The bytes of s in charset from, read as charset to; converting back with the charsets
	 * swapped gives s again.
	 */
	public static String convertCharset(String s, String from, String to) {
		if (s == null) {
			return null;
		}
		try {
			return new String(s.getBytes(from), to);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("不支持的字符集：" + e.getMessage(), e);
		}
	}

	/**
	 * Splits on the delimiter as plain text, not as a regular expression; empty pieces are kept,
	 * so "a  b" split on " " gives "a", "", "b".
	 */
	public static String[] split(String s, String delim) {
		List list = new ArrayList();
		int start = 0;
		int loc;
		while ((loc = s.indexOf(delim, start)) > -1) {
			list.add(s.substring(start, loc));
			start = loc + delim.length();
		}
		list.add(s.substring(start));
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Escapes '&', '<' and '>', so that s can stand as the text of an XML element.
	 */
	public static String escapeXml(String s) {
		return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	public static List parseStringToArrayList(String s, String delim) {
		return new ArrayList(Arrays.asList(split(s, delim)));
	}
}
