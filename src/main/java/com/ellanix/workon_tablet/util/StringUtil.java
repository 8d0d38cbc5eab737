/*
 * Returns true for null or zero-length text; whitespace counts as content.
 */
package com.ellanix.workon_tablet.util;

public class StringUtil {

	public static boolean isEmptyOrNull(String str) {
		return str == null || str.length() == 0;
	}
}
