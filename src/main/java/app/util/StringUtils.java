/*
 * Null-safe emptiness checks; isNotEmpty is just the negation of isEmpty, so a string of spaces
 * counts as not empty.
 */
package app.util;

/**
 * Null-safe string checks.
 */
public class StringUtils {

	/**
	 * True for null and for "". A string of spaces is not empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
}
