package com.kt.ollehusimmanager.otaclient;

/**
 * Client callback of UFIN_Initialize: told when the service has registered the client, or why it
 * could not (7000: the service could not be bound, 7005: registering with it failed, otherwise
 * the service's error code).
 */
public interface UFinConnection {
	public void onServiceConnected();

	/**
	 * The code arrives as text, so compare it with strings such as "7000".
	 */
	public void onServiceConnectFail(String errorCode);
}
