package com.ellanix.workon_tablet.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

	// Key of the password kept in preferences (encrypt/decrypt).
	private static final String PREF_KEY = "com.ellanix.workon_tablet.pref";

	public static String encrypt(String text) {
		try {
			return encryptWithKey(PREF_KEY, text);
		} catch (Exception e) {
			// encrypt throws only on platform errors, which are rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/** A text that encrypt did not make (the stored default "0000", "") is returned as it is. */
	public static String decrypt(String text) {
		try {
			return decryptWithKey(PREF_KEY, text);
		} catch (Exception e) {
			// Bad Base64, a wrong block length and bad padding all end here.
			return text;
		}
	}

	/** AES/CBC/PKCS5Padding of the UTF-8 text, as Base64 without line breaks. */
	public static String encryptWithKey(String key, String text) throws Exception {
		// PKCS5 padding always adds 1 to 16 bytes. Example: a 5-byte text becomes one 16-byte
		// block, which is 24 Base64 characters.
		byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decryptWithKey(String key, String text) throws Exception {
		byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(out, "UTF-8");
	}

	// Key and IV: the first 16 bytes of SHA-256 of the key string.
	private static Cipher cipher(int mode, String key) throws Exception {
		// SHA-256 gives 32 bytes. The first 16 make an AES-128 key.
		byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
		return cipher;
	}
}
