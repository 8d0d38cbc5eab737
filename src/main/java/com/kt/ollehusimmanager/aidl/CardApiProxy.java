/*
 * Sends each CardApi call to the USIM manager's binder as one synchronous transaction. The request
 * carries the interface token, then the input arguments in parameter order, then only the lengths
 * of the out arrays. The reply holds any exception, then the long result code, then the filled
 * arrays in parameter order. Those arrays are copied into the caller's arrays. Each call takes two
 * pooled Parcels and recycles them in finally, even when transact or readException throws.
 */
package com.kt.ollehusimmanager.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side proxy that marshals CardApi calls into transactions on the remote binder. Out
 * arrays are sent as their length only, and the reply's arrays are copied back into the caller's.
 */
final class CardApiProxy implements CardApi {
	/**
	 * Written first into every request; the receiving side checks it, so it must match the
	 * service's interface name exactly.
	 */
	private static final String DESCRIPTOR = "com.kt.ollehusimmanager.aidl.CardApi";

	private IBinder mRemote;

	CardApiProxy(IBinder r){
		mRemote = r;
	}

	@Override
	public final IBinder asBinder(){
		return mRemote;
	}

	// A null out array is sent as length -1 and stays null.
	private static void writeOut(final Parcel s, final byte[] a) {
		// Only the length is sent, so the service allocates its own array of that size; the
		// caller's contents are never transmitted.
		s.writeInt(a == null ? -1 : a.length);
	}

	private static void writeOut(final Parcel s, final int[] a) {
		s.writeInt(a == null ? -1 : a.length);
	}

	private static void copyBack(final byte[] from, final byte[] to) {
		// Copies reply-length elements, so the caller's array must be at least as long as the
		// returned one. A null reply array, such as one sent as -1, copies nothing.
		if (from != null && to != null) System.arraycopy(from, 0, to, 0, from.length);
	}

	private static void copyBack(final int[] from, final int[] to) {
		if (from != null && to != null) System.arraycopy(from, 0, to, 0, from.length);
	}

	@Override
	public final long open(final byte[] handle, final byte[] dfName, final int[] channel) throws RemoteException {
		Parcel s = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			s.writeInterfaceToken(DESCRIPTOR);
			s.writeByteArray(handle);
			s.writeByteArray(dfName);
			writeOut(s, channel);
			// Flags 0 means a two-way call: the thread blocks until the service replies.
			mRemote.transact(TRANSACTION_open, s, reply, 0);
			// Rethrows an exception the service wrote into the reply; otherwise reading moves on
			// to the result.
			reply.readException();
			// The result is read before the arrays because the reply lists it first; reading in
			// any other order would misread every field.
			final long r = reply.readLong();
			copyBack(reply.createIntArray(), channel);
			return r;
		}finally{
			reply.recycle();
			s.recycle();
		}
	}

	@Override
	public final long close(final byte[] handle, final byte closeMode) throws RemoteException {
		Parcel s = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			s.writeInterfaceToken(DESCRIPTOR);
			s.writeByteArray(handle);
			// close has no out arrays, so the reply holds only the result code.
			s.writeByte(closeMode);
			mRemote.transact(TRANSACTION_close, s, reply, 0);
			reply.readException();
			return reply.readLong();
		}finally{
			reply.recycle();
			s.recycle();
		}
	}

	@Override
	public final long getHandle(final byte[] handle, final int[] channelUsed) throws RemoteException {
		Parcel s = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			s.writeInterfaceToken(DESCRIPTOR);
			s.writeByteArray(handle);
			writeOut(s, channelUsed);
			mRemote.transact(TRANSACTION_getHandle, s, reply, 0);
			reply.readException();
			final long r = reply.readLong();
			copyBack(reply.createIntArray(), channelUsed);
			return r;
		}finally{
			reply.recycle();
			s.recycle();
		}
	}

	@Override
	public final long select(final byte[] handle, final byte[] selMode, final String fileId, final byte[] selPtr,
			final int[] FCIDelflag, final byte[] FCIout) throws RemoteException {
		Parcel s = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			s.writeInterfaceToken(DESCRIPTOR);
			s.writeByteArray(handle);
			s.writeByteArray(selMode);
			s.writeString(fileId);
			s.writeByteArray(selPtr);
			// For example, FCIDelflag as int[1] and FCIout as byte[256] send 1 and then 256, and
			// the reply returns the int array before the byte array.
			writeOut(s, FCIDelflag);
			writeOut(s, FCIout);
			mRemote.transact(TRANSACTION_select, s, reply, 0);
			reply.readException();
			final long r = reply.readLong();
			copyBack(reply.createIntArray(), FCIDelflag);
			copyBack(reply.createByteArray(), FCIout);
			return r;
		}finally{
			reply.recycle();
			s.recycle();
		}
	}

	// getCin, getCsn, getIccid and getPhoneNumber share this layout.
	private long cardData(final int code, final byte[] handle, final byte[] responseData,
			final int[] responseDataLen) throws RemoteException {
		Parcel s = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			s.writeInterfaceToken(DESCRIPTOR);
			s.writeByteArray(handle);
			writeOut(s, responseData);
			writeOut(s, responseDataLen);
			mRemote.transact(code, s, reply, 0);
			reply.readException();
			final long r = reply.readLong();
			copyBack(reply.createByteArray(), responseData);
			copyBack(reply.createIntArray(), responseDataLen);
			return r;
		}finally{
			reply.recycle();
			s.recycle();
		}
	}

	@Override
	public final long getCin(final byte[] handle, final byte[] responseData, final int[] responseDataLen) throws RemoteException {
		return cardData(TRANSACTION_getCin, handle, responseData, responseDataLen);
	}

	@Override
	public final long getCsn(final byte[] handle, final byte[] responseData, final int[] responseDataLen) throws RemoteException {
		return cardData(TRANSACTION_getCsn, handle, responseData, responseDataLen);
	}

	@Override
	public final long getIccid(final byte[] handle, final byte[] responseData, final int[] responseDataLen) throws RemoteException {
		return cardData(TRANSACTION_getIccid, handle, responseData, responseDataLen);
	}

	@Override
	public final long getPhoneNumber(final byte[] handle, final byte[] responseData, final int[] responseDataLen) throws RemoteException {
		return cardData(TRANSACTION_getPhoneNumber, handle, responseData, responseDataLen);
	}

	@Override
	public final long transmit(final byte[] handle, final byte[] apdu, final int option, final byte[] responseData,
			final int[] responseDataLen) throws RemoteException {
		Parcel s = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			s.writeInterfaceToken(DESCRIPTOR);
			s.writeByteArray(handle);
			s.writeByteArray(apdu);
			// option is sent between the APDU bytes and the out-array lengths, following the
			// parameter order.
			s.writeInt(option);
			writeOut(s, responseData);
			writeOut(s, responseDataLen);
			mRemote.transact(TRANSACTION_transmit, s, reply, 0);
			reply.readException();
			final long r = reply.readLong();
			copyBack(reply.createByteArray(), responseData);
			copyBack(reply.createIntArray(), responseDataLen);
			return r;
		}finally{
			reply.recycle();
			s.recycle();
		}
	}

	/**
	 * Must match CardApiStub's codes exactly.
	 */
	static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION;
	/**
	 * The codes are consecutive from FIRST_CALL_TRANSACTION in interface order: open is
	 * FIRST_CALL_TRANSACTION and transmit is FIRST_CALL_TRANSACTION + 8.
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
