/*
 * getNfcStatus returns a static flag initialized to false and does not consult the context it is
 * given.
 */
package com.ellanix.workon_tablet.helper;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

public class NfcStateCheckHelper {
	
	private NfcManager manager;
	private NfcAdapter adapter;
	private static boolean isNfcEnable = false;
	
	public static boolean getNfcStatus(Context mContext)
	{
		return isNfcEnable;
	}

}
