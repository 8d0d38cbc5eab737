/*
 * Formats a given date with a SimpleDateFormat pattern built on each call.
 */
package com.ellanix.location.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static String dateFormat(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }
}
