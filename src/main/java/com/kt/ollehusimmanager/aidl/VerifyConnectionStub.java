/*
 * Receiving side of IVerifyConnection: an abstract Binder that a subclass extends by implementing
 * the three callbacks. The constructor attaches the stub under DESCRIPTOR, so asInterface hands
 * back the object itself within the same process and wraps any other binder in a
 * VerifyConnectionProxy. onTransact checks the descriptor, reads the arguments in the order the
 * proxy wrote them, calls the method, and then marks the reply as having no exception.
 */
package com.kt.ollehusimmanager.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class VerifyConnectionStub extends Binder implements IVerifyConnection{
	private static final String DESCRIPTOR = "com.kt.ollehusimmanager.aidl.IVerifyConnection";

	/**
	 * Construct the stub at attach it to the interface.
	 */
	public VerifyConnectionStub() {
		this.attachInterface(this, DESCRIPTOR);
	}
	
	/**
	 * Cast an IBinder object into an IVerifyConnection interface,
	 * generate a proxy if needed.
	 */
	public static IVerifyConnection asInterface(IBinder obj) {
		if (obj == null) return null;
		// A non-null local interface comes back only when obj is a stub in this process, which
		// attachInterface in the constructor makes possible.
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if ((iin!=null) && (iin instanceof IVerifyConnection)) {
			return ((IVerifyConnection)iin);
		}
		return new VerifyConnectionProxy(obj);
	}
	
	@Override
	public IBinder asBinder() {
		return this;
	}
	
	@Override
	public boolean onTransact(final int code, final Parcel data, Parcel reply,
			final int flags) throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION:{
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case TRANSACTION_onConnected: {
			// enforceInterface rejects a parcel whose leading token is not DESCRIPTOR before any
			// argument is read.
			data.enforceInterface(DESCRIPTOR);
			final IBinder api = data.readStrongBinder();
			final IBinder sid = data.readStrongBinder();
			this.onConnected(api, sid);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_onConnectFailed: {
			data.enforceInterface(DESCRIPTOR);
			final IBinder api = data.readStrongBinder();
			final IBinder sid = data.readStrongBinder();
			final String errorcode = data.readString();
			this.onConnectFailed(api, sid, errorcode);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_onConnectError: {
			data.enforceInterface(DESCRIPTOR);
			final String errorcode = data.readString();
			this.onConnectError(errorcode);
			reply.writeNoException();
			return true;
		}
		
		}
		// Codes not handled above fall through to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
	
	
	/**
	 * These values must match VerifyConnectionProxy's, or calls reach the wrong method.
	 */
	static final int TRANSACTION_onConnected = IBinder.FIRST_CALL_TRANSACTION;
	static final int TRANSACTION_onConnectError = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_onConnectFailed = IBinder.FIRST_CALL_TRANSACTION + 2 ;
}
