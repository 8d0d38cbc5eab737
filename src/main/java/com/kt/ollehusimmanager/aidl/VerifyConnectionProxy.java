/*
 * Client-side proxy for IVerifyConnection. Each method writes the interface descriptor and its
 * arguments into a Parcel, sends that Parcel to the remote binder under a fixed transaction code,
 * and rethrows any exception the remote side put in the reply. Both parcels are recycled in
 * finally, even when the call fails.
 */
package com.kt.ollehusimmanager.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class VerifyConnectionProxy implements IVerifyConnection {
	private static final String DESCRIPTOR = "com.kt.ollehusimmanager.aidl.IVerifyConnection";

	private IBinder mRemote;
	
	VerifyConnectionProxy(IBinder r){
		mRemote = r;
	}
	
	@Override
	public final IBinder asBinder(){
		return mRemote;
	}

	@Override
	public final void onConnected( final IBinder api, final IBinder sid) throws RemoteException {
		Parcel s = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			s.writeInterfaceToken(DESCRIPTOR);
			s.writeStrongBinder(api);
			s.writeStrongBinder(sid);
			// Flags 0 make the call synchronous, so it blocks until the remote handler returns,
			// and readException then surfaces a remote failure as an exception here.
			mRemote.transact(TRANSACTION_onConnected, s, reply, 0);
			reply.readException();
			
		}finally{
			reply.recycle();
			s.recycle();
		}
	}

	@Override
	public final void onConnectFailed( final IBinder api, final IBinder sid,
			final String errorcode) throws RemoteException {
		Parcel s = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			s.writeInterfaceToken(DESCRIPTOR);
			s.writeStrongBinder(api);
			s.writeStrongBinder(sid);
			s.writeString(errorcode);
			mRemote.transact(TRANSACTION_onConnectFailed, s, reply, 0);
			reply.readException();
			
		}finally{
			reply.recycle();
			s.recycle();
		}
	}

	@Override
	public final void onConnectError(String errorcode) throws RemoteException {
		Parcel s = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			s.writeInterfaceToken(DESCRIPTOR);
			s.writeString(errorcode);
			mRemote.transact(TRANSACTION_onConnectError, s, reply, 0);
			reply.readException();
			
		}finally{
			reply.recycle();
			s.recycle();
		}	
	}
	
	/**
	 * These codes must equal VerifyConnectionStub's exactly. onConnectError is +1 and
	 * onConnectFailed is +2, which is not the order the methods are declared in.
	 */
	static final int TRANSACTION_onConnected = IBinder.FIRST_CALL_TRANSACTION;
	static final int TRANSACTION_onConnectError = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_onConnectFailed = IBinder.FIRST_CALL_TRANSACTION + 2 ;
}
