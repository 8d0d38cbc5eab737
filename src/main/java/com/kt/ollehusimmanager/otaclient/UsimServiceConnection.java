package com.kt.ollehusimmanager.otaclient;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.kt.ollehusimmanager.aidl.OtaServiceStub;

/**
 * AIDL 서비스 연결 콜백 객체 
 */
final class UsimServiceConnection implements ServiceConnection {
	/**
	 * Fills in the owner's service field on connect and clears its api and messenger on
	 * disconnect.
	 */
	private UFinClientBase owner;
	/**
	 * AIDL 서비스 연결 콜백 객체 생성자.
	 * @param from AIDL 클라이언트 객체
	 */
	UsimServiceConnection(final UFinClientBase from){
		owner = from;
	}
	
	public final void	onServiceConnected(final ComponentName comp, final IBinder binder){
		try{
			// Registration passes verifyCallback, so api and serviceMessenger arrive later through
			// VerifyCallback rather than here.
			owner.service = OtaServiceStub.asInterface(binder);
			owner.service.registerClient(owner.context.getPackageName(), owner.clientId, owner.debug, owner.verifyCallback);			
		}catch(final RemoteException e){
			// AIDL Interface 객체 호출 오류
			Log.e("UFinIFCard", "", e);
			owner.connection.onServiceConnectFail(String.valueOf(7005));
		}
	}
	
    public final void	onServiceDisconnected(final ComponentName comp) 
	{
    	// service is left set, so UFIN_Finalize still attempts unregisterClient on it.
    	owner.api = null;
		owner.serviceMessenger = null;
	}
}
