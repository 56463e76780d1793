/*
 * Both checks throw IllegalArgumentException with the caller's message. They reject null or
 * whitespace-only text, and null or empty maps.
 */
package fd.util;

import java.util.Map;

/**
 * 参数检查：不满足条件时抛出IllegalArgumentException
 */
public abstract class Assert {

	public static void hasText(String text, String message) {
		if (text == null || text.trim().length() < 1) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void notEmpty(Map map, String message) {
		if (map == null || map.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
	}
}
