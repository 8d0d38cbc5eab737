package com.kt.ollehusimmanager.aidl;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * USIM card calls served by the carrier's service. Array arguments named channel, FCIDelflag,
 * FCIout, responseData and responseDataLen are filled by the service; each call returns the
 * service's result code.
 */
public interface CardApi extends IInterface{
	/**
	 * The caller allocates each out array. Only its length goes to the service, and the reply is
	 * copied into it.
	 */
	public long open(byte[] handle, byte[] dfName, int[] channel) throws RemoteException;

	public long close(byte[] handle, byte closeMode) throws RemoteException;

	public long getHandle(byte[] handle, int[] channelUsed) throws RemoteException;

	public long select(byte[] handle, byte[] selMode, String fileId, byte[] selPtr, int[] FCIDelflag,
			byte[] FCIout) throws RemoteException;

	public long getCin(byte[] handle, byte[] responseData, int[] responseDataLen) throws RemoteException;

	public long getCsn(byte[] handle, byte[] responseData, int[] responseDataLen) throws RemoteException;

	public long getIccid(byte[] handle, byte[] responseData, int[] responseDataLen) throws RemoteException;

	public long getPhoneNumber(byte[] handle, byte[] responseData, int[] responseDataLen) throws RemoteException;

	public long transmit(byte[] handle, byte[] apdu, int option, byte[] responseData,
			int[] responseDataLen) throws RemoteException;
}
