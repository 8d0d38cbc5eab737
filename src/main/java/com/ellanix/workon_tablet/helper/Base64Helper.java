/*
 * Converts strings to and from Base64 using the platform default charset. encode emits no line
 * breaks and returns an empty string if encoding throws.
 */
package com.ellanix.workon_tablet.helper;

import android.util.Base64;

public class Base64Helper {

	public static String encode(String value) {
		String newValue = "";
		try { 
			byte[] bytes = value.getBytes(); 
			newValue = Base64.encodeToString(bytes, Base64.NO_WRAP); 
		} catch (Exception e) { 		         
			e.printStackTrace(); 
		}
		return newValue;
	}
	
	public static String decode(String value) {
	    byte[] b = Base64.decode(value, Base64.DEFAULT);
	    return new String(b);
	}
}
