package com.kt.ollehusimmanager.aidl;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The carrier service's entry point. The service answers registerClient through the callback.
 */
public interface IOtaService extends IInterface{
	/**
	 * Returns nothing; the outcome arrives later through callback.
	 */
	public void registerClient(String packageName, String clientId, boolean debug,
			IVerifyConnection callback) throws RemoteException;

	public void unregisterClient(IVerifyConnection callback) throws RemoteException;
}
