/*
 * Turns IOtaService calls into synchronous transactions on a remote binder. Each method writes the
 * interface token and its arguments into a pooled parcel, transacts, and rethrows any exception
 * the service wrote into the reply.
 */
package com.kt.ollehusimmanager.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side proxy that marshals IOtaService calls into transactions on the remote binder.
 */
final class OtaServiceProxy implements IOtaService {
	private static final String DESCRIPTOR = "com.kt.ollehusimmanager.aidl.IOtaService";

	/**
	 * Binder of the service; asBinder returns it, so the proxy stands for the remote object.
	 */
	private IBinder mRemote;

	OtaServiceProxy(IBinder r){
		mRemote = r;
	}

	@Override
	public final IBinder asBinder(){
		return mRemote;
	}

	@Override
	public final void registerClient(final String packageName, final String clientId,
			final boolean debug, final IVerifyConnection callback) throws RemoteException {
		Parcel s = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			s.writeInterfaceToken(DESCRIPTOR);
			s.writeString(packageName);
			s.writeString(clientId);
			// The boolean travels as an int, 1 or 0, and the stub reads any nonzero value as true.
			s.writeInt(debug ? 1 : 0);
			s.writeStrongBinder(callback != null ? callback.asBinder() : null);
			// Flags 0 makes the call block until the stub has written its reply.
			mRemote.transact(TRANSACTION_registerClient, s, reply, 0);
			reply.readException();
		}finally{
			// Both parcels go back to the pool even when transact or readException throws.
			reply.recycle();
			s.recycle();
		}
	}

	@Override
	public final void unregisterClient(final IVerifyConnection callback) throws RemoteException {
		Parcel s = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			s.writeInterfaceToken(DESCRIPTOR);
			s.writeStrongBinder(callback != null ? callback.asBinder() : null);
			mRemote.transact(TRANSACTION_unregisterClient, s, reply, 0);
			reply.readException();
		}finally{
			reply.recycle();
			s.recycle();
		}
	}

	/**
	 * Must match OtaServiceStub's codes exactly.
	 */
	static final int TRANSACTION_registerClient = IBinder.FIRST_CALL_TRANSACTION;
	static final int TRANSACTION_unregisterClient = IBinder.FIRST_CALL_TRANSACTION + 1;
}
