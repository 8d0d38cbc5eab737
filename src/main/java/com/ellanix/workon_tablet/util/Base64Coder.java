package com.ellanix.workon_tablet.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Base64Coder {

	/** Base64 (standard alphabet, no line breaks) of the UTF-8 bytes of the text. */
	public static String encodeString(String text) {
		try {
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not reached in practice.
			throw new IllegalStateException(e);
		}
	}
}
