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
	private static final String DESCRIPTOR = "com.kt.ollehusimmanager.aidl.CardApi";

	public CardApiStub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Cast an IBinder object into a CardApi interface,
	 * generate a proxy if needed.
	 */
	public static CardApi asInterface(IBinder obj) {
		if (obj == null) return null;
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
			final byte[] a1 = data.createByteArray();
			final byte[] a2 = data.createByteArray();
			final int[] a3 = outInts(data);
			final long r = this.open(a1, a2, a3);
			reply.writeNoException();
			reply.writeLong(r);
			reply.writeIntArray(a3);
			return true;
		}
		case TRANSACTION_close: {
			data.enforceInterface(DESCRIPTOR);
			final byte[] a1 = data.createByteArray();
			final byte a2 = data.readByte();
			final long r = this.close(a1, a2);
			reply.writeNoException();
			reply.writeLong(r);
			return true;
		}
		case TRANSACTION_getHandle: {
			data.enforceInterface(DESCRIPTOR);
			final byte[] a1 = data.createByteArray();
			final int[] a2 = outInts(data);
			final long r = this.getHandle(a1, a2);
			reply.writeNoException();
			reply.writeLong(r);
			reply.writeIntArray(a2);
			return true;
		}
		case TRANSACTION_select: {
			data.enforceInterface(DESCRIPTOR);
			final byte[] a1 = data.createByteArray();
			final byte[] a2 = data.createByteArray();
			final String a3 = data.readString();
			final byte[] a4 = data.createByteArray();
			final int[] a5 = outInts(data);
			final byte[] a6 = outBytes(data);
			final long r = this.select(a1, a2, a3, a4, a5, a6);
			reply.writeNoException();
			reply.writeLong(r);
			reply.writeIntArray(a5);
			reply.writeByteArray(a6);
			return true;
		}
		case TRANSACTION_getCin:
		case TRANSACTION_getCsn:
		case TRANSACTION_getIccid:
		case TRANSACTION_getPhoneNumber: {
			// The four card data calls share one layout: handle in, data and length out.
			data.enforceInterface(DESCRIPTOR);
			final byte[] a1 = data.createByteArray();
			final byte[] a2 = outBytes(data);
			final int[] a3 = outInts(data);
			final long r;
			if (code == TRANSACTION_getCin) r = this.getCin(a1, a2, a3);
			else if (code == TRANSACTION_getCsn) r = this.getCsn(a1, a2, a3);
			else if (code == TRANSACTION_getIccid) r = this.getIccid(a1, a2, a3);
			else r = this.getPhoneNumber(a1, a2, a3);
			reply.writeNoException();
			reply.writeLong(r);
			reply.writeByteArray(a2);
			reply.writeIntArray(a3);
			return true;
		}
		case TRANSACTION_transmit: {
			data.enforceInterface(DESCRIPTOR);
			final byte[] a1 = data.createByteArray();
			final byte[] a2 = data.createByteArray();
			final int a3 = data.readInt();
			final byte[] a4 = outBytes(data);
			final int[] a5 = outInts(data);
			final long r = this.transmit(a1, a2, a3, a4, a5);
			reply.writeNoException();
			reply.writeLong(r);
			reply.writeByteArray(a4);
			reply.writeIntArray(a5);
			return true;
		}
		}
		return super.onTransact(code, data, reply, flags);
	}

	/**
	 * Must equal CardApiProxy's constants (declaration order of CardApi).
	 */
	static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION;
	static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_getHandle = IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int TRANSACTION_select = IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int TRANSACTION_getCin = IBinder.FIRST_CALL_TRANSACTION + 4;
	static final int TRANSACTION_getCsn = IBinder.FIRST_CALL_TRANSACTION + 5;
	static final int TRANSACTION_getIccid = IBinder.FIRST_CALL_TRANSACTION + 6;
	static final int TRANSACTION_getPhoneNumber = IBinder.FIRST_CALL_TRANSACTION + 7;
	static final int TRANSACTION_transmit = IBinder.FIRST_CALL_TRANSACTION + 8;
}
