/*
 * Unmarshals incoming binder transactions for the card interface, dispatches each one to the
 * abstract CardApi method the concrete service supplies, and writes the outcome back. Each call
 * reads its in-arguments in a fixed order and creates empty out arrays from the lengths the caller
 * sent. It then calls the method and replies with no exception, the long result and the filled out
 * arrays, in the order they were read. asInterface hands callers in the same process the stub
 * itself, and all others a CardApiProxy over the binder.
 */
package com.kt.ollehusimmanager.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receiving side of CardApi, implemented by the carrier's service. Out arrays arrive as a length
 * only; they are created here, filled by the method and written back into the reply after the
 * result code.
 */
public abstract class CardApiStub extends Binder implements CardApi{
	/**
	 * Interface token: each call case rejects a parcel whose token differs through
	 * enforceInterface, and INTERFACE_TRANSACTION replies with this token.
	 */
	private static final String DESCRIPTOR = "com.kt.ollehusimmanager.aidl.CardApi";

	public CardApiStub() {
		// Registers this object under the descriptor, so queryLocalInterface in asInterface finds
		// it and callers in the same process skip parceling.
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Cast an IBinder object into a CardApi interface,
	 * generate a proxy if needed.
	 */
	public static CardApi asInterface(IBinder obj) {
		if (obj == null) return null;
		// Only a binder living in this process returns a local interface; a remote one returns
		// null and falls through to the proxy.
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if ((iin!=null) && (iin instanceof CardApi)) {
			return ((CardApi)iin);
		}
		return new CardApiProxy(obj);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	// A negative length stands for a null out array.
	private static byte[] outBytes(final Parcel data) {
		// The caller sends only a length. For example, 256 gives a zeroed byte[256] for the method
		// to fill, while -1 gives null, which writeByteArray sends back as -1.
		final int n = data.readInt();
		return n < 0 ? null : new byte[n];
	}

	private static int[] outInts(final Parcel data) {
		final int n = data.readInt();
		return n < 0 ? null : new int[n];
	}

	@Override
	public boolean onTransact(final int code, final Parcel data, Parcel reply,
			final int flags) throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION:{
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case TRANSACTION_open: {
			data.enforceInterface(DESCRIPTOR);
			final byte[] handle = data.createByteArray();
			final byte[] dfName = data.createByteArray();
			final int[] channel = outInts(data);
			// channel is created from the caller's length and written back after the result, so
			// the caller can read what open put in it.
			final long r = this.open(handle, dfName, channel);
			reply.writeNoException();
			reply.writeLong(r);
			reply.writeIntArray(channel);
			return true;
		}
		case TRANSACTION_close: {
			data.enforceInterface(DESCRIPTOR);
			final byte[] handle = data.createByteArray();
			final byte closeMode = data.readByte();
			final long r = this.close(handle, closeMode);
			reply.writeNoException();
			reply.writeLong(r);
			return true;
		}
		case TRANSACTION_getHandle: {
			data.enforceInterface(DESCRIPTOR);
			final byte[] handle = data.createByteArray();
			final int[] channelUsed = outInts(data);
			final long r = this.getHandle(handle, channelUsed);
			reply.writeNoException();
			reply.writeLong(r);
			reply.writeIntArray(channelUsed);
			return true;
		}
		case TRANSACTION_select: {
			data.enforceInterface(DESCRIPTOR);
			final byte[] handle = data.createByteArray();
			final byte[] selMode = data.createByteArray();
			final String fileId = data.readString();
			final byte[] selPtr = data.createByteArray();
			final int[] fciDelFlag = outInts(data);
			// Reads must follow the caller's write order exactly: two byte arrays, a string, a
			// byte array, then the two out lengths. Any swap misreads every later field.
			final byte[] fciOut = outBytes(data);
			final long r = this.select(handle, selMode, fileId, selPtr, fciDelFlag, fciOut);
			reply.writeNoException();
			reply.writeLong(r);
			reply.writeIntArray(fciDelFlag);
			reply.writeByteArray(fciOut);
			return true;
		}
		case TRANSACTION_getCin:
		case TRANSACTION_getCsn:
		case TRANSACTION_getIccid:
		case TRANSACTION_getPhoneNumber: {
			// The four card data calls share one layout: handle in, data and length out.
			data.enforceInterface(DESCRIPTOR);
			final byte[] handle = data.createByteArray();
			final byte[] responseData = outBytes(data);
			final int[] responseDataLen = outInts(data);
			final long r;
			// code can only be one of the four grouped cases here, so the final else is
			// getPhoneNumber.
			if (code == TRANSACTION_getCin) r = this.getCin(handle, responseData, responseDataLen);
			else if (code == TRANSACTION_getCsn) r = this.getCsn(handle, responseData, responseDataLen);
			else if (code == TRANSACTION_getIccid) r = this.getIccid(handle, responseData, responseDataLen);
			else r = this.getPhoneNumber(handle, responseData, responseDataLen);
			reply.writeNoException();
			reply.writeLong(r);
			// Out arrays go back in the order they were read, data before length.
			reply.writeByteArray(responseData);
			reply.writeIntArray(responseDataLen);
			return true;
		}
		case TRANSACTION_transmit: {
			data.enforceInterface(DESCRIPTOR);
			final byte[] handle = data.createByteArray();
			final byte[] apdu = data.createByteArray();
			final int option = data.readInt();
			final byte[] responseData = outBytes(data);
			final int[] responseDataLen = outInts(data);
			final long r = this.transmit(handle, apdu, option, responseData, responseDataLen);
			reply.writeNoException();
			reply.writeLong(r);
			reply.writeByteArray(responseData);
			reply.writeIntArray(responseDataLen);
			return true;
		}
		}
		// Codes not handled above go to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}

	/**
	 * Must equal CardApiProxy's constants (declaration order of CardApi).
	 */
	static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION;
	/**
	 * Codes run in sequence from FIRST_CALL_TRANSACTION, so renumbering one changes which method a
	 * caller's existing code reaches.
	 */
	static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_getHandle = IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int TRANSACTION_select = IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int TRANSACTION_getCin = IBinder.FIRST_CALL_TRANSACTION + 4;
	static final int TRANSACTION_getCsn = IBinder.FIRST_CALL_TRANSACTION + 5;
	static final int TRANSACTION_getIccid = IBinder.FIRST_CALL_TRANSACTION + 6;
	static final int TRANSACTION_getPhoneNumber = IBinder.FIRST_CALL_TRANSACTION + 7;
	static final int TRANSACTION_transmit = IBinder.FIRST_CALL_TRANSACTION + 8;
}
