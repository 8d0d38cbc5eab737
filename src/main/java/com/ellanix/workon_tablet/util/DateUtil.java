package com.ellanix.workon_tablet.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** Now, in the given format; null gives "yyyy-MM-dd HH:mm:ss" (the form SQLite's date() compares). */
	public static String getDate(String format) {
		if (format == null)
			format = "yyyy-MM-dd HH:mm:ss";
		// A new formatter is built per call because SimpleDateFormat holds mutable state. The
		// default locale and time zone apply.
		return new SimpleDateFormat(format).format(new Date());
	}
}
