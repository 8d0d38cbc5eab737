/*
 * Receives IOtaService transactions in the service process. It checks the interface token,
 * rebuilds the arguments in the proxy's write order, calls the abstract registerClient or
 * unregisterClient, and replies with no exception. Its two codes have the same values as
 * OtaServiceProxy's.
 */
package com.kt.ollehusimmanager.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receiving side of IOtaService, implemented by the carrier's service.
 */
public abstract class OtaServiceStub extends Binder implements IOtaService{
	private static final String DESCRIPTOR = "com.kt.ollehusimmanager.aidl.IOtaService";

	public OtaServiceStub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Cast an IBinder object into an IOtaService interface,
	 * generate a proxy if needed.
	 */
	public static IOtaService asInterface(IBinder obj) {
		if (obj == null) return null;
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if ((iin!=null) && (iin instanceof IOtaService)) {
			return ((IOtaService)iin);
		}
		return new OtaServiceProxy(obj);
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
		case TRANSACTION_registerClient: {
			// Same order as the proxy: string, string, int (debug), callback binder.
			data.enforceInterface(DESCRIPTOR);
			final String packageName = data.readString();
			final String clientId = data.readString();
			// Any nonzero int is true; the proxy sends 1 or 0.
			final boolean debug = data.readInt() != 0;
			// The client's binder is wrapped back into an IVerifyConnection, so the service can
			// answer registration through it.
			final IVerifyConnection callback = VerifyConnectionStub.asInterface(data.readStrongBinder());
			this.registerClient(packageName, clientId, debug, callback);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_unregisterClient: {
			data.enforceInterface(DESCRIPTOR);
			// Unregistering needs the same callback binder the client registered with, read the
			// same way.
			final IVerifyConnection callback = VerifyConnectionStub.asInterface(data.readStrongBinder());
			this.unregisterClient(callback);
			reply.writeNoException();
			return true;
		}
		}
		// Codes other than the two calls and the interface query fall to Binder's default
		// handling.
		return super.onTransact(code, data, reply, flags);
	}

	/**
	 * Must equal OtaServiceProxy's constants.
	 */
	static final int TRANSACTION_registerClient = IBinder.FIRST_CALL_TRANSACTION;
	static final int TRANSACTION_unregisterClient = IBinder.FIRST_CALL_TRANSACTION + 1;
}
