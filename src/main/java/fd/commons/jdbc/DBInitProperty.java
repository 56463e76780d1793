/*
 * Reads key-value settings from dbinfo.properties on the classpath once, in the static
 * initializer, and returns them as strings or ints with a default supplied by the caller. When the
 * file is absent every lookup returns its default.
 */
package fd.commons.jdbc;

import java.io.InputStream;
import java.util.Properties;

/**
 * 读取classpath上的dbinfo.properties（只在类加载时读取一次）
 */
public final class DBInitProperty {
	private static final Properties props = new Properties();

	static {
		// getResourceAsStream returns null for a missing resource, which leaves props empty.
		InputStream in = DBInitProperty.class.getClassLoader().getResourceAsStream("dbinfo.properties");
		try {
			if (in != null) {
				props.load(in);
				in.close();
			}
		} catch (Exception e) {
			// Throwing from a static initializer makes class initialization fail, so every later
			// use of this class fails as well.
			throw new RuntimeException("读取dbinfo.properties失败！", e);
		}
	}

	private DBInitProperty() {
	}

	/**
	 * A missing key, or a value that is not a number, gives defaultValue.
	 */
	public static int getInt(String key, int defaultValue) {
		String value = props.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			// Trimming lets a value like " 5 " read as 5.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static String getString(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}
}
