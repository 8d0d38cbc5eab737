/*
 * Takes the service's connection outcome and stores the card API and the request messenger in the
 * owning client, then notifies the client's UFinConnection. onConnectFailed still keeps both
 * binders. onConnectError clears them, so later requests report not connected (7007).
 */
package com.kt.ollehusimmanager.otaclient;

import android.os.IBinder;
import android.os.Messenger;

import com.kt.ollehusimmanager.aidl.CardApiStub;
import com.kt.ollehusimmanager.aidl.VerifyConnectionStub;

final class VerifyCallback extends VerifyConnectionStub{
	private UFinClientBase owner;
	VerifyCallback( final UFinClientBase from){
		owner = from;
	}
	/**
	 * 서비스 접속 성공 처리
	 */	
	@Override
	public final void onConnected(final IBinder api, final IBinder sid) {
		
		owner.api = CardApiStub.asInterface(api);
		owner.serviceMessenger = new Messenger(sid);
		owner.connection.onServiceConnected();
	}

	@Override
	public final void onConnectFailed(final IBinder api, final IBinder sid, final String errorcode) {
		owner.api = CardApiStub.asInterface(api);
		owner.serviceMessenger = new Messenger(sid);
		owner.connection.onServiceConnectFail(errorcode);
	}

	@Override
	public final void onConnectError(final String errorcode) {
		owner.api = null;
		owner.serviceMessenger = null;
		owner.connection.onServiceConnectFail(errorcode);
	}
}
