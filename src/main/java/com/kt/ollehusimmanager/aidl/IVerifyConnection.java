package com.kt.ollehusimmanager.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback from the service telling the client how binding went. Each method maps to a fixed
 * transaction code in both the stub and the proxy, so their order and arguments must match on both
 * sides.
 */
public interface IVerifyConnection extends IInterface{
	/**
	 * <p>서비스 접속에 성공하였을 때 그 정보를 넘기는 callback 함수</p>
	 *
	 *@param	api 서비스 이용을 위해 client 로 전달되는 service binder
	 *			instance
	 *@param	sid 서비스로 요청을 보내기 위해 client 로 전달되는 messenger
	 *			binder
	 *@throws	RemoteException
	 */
	public void onConnected( IBinder api, IBinder sid) throws RemoteException;
	
	/**
	 * <p>서비스 접속에 실패한 것을 client 로 통보하는 함수</p>
	 *
	 *@param	api 서비스 이용을 위해 client 로 전달되는 service binder
	 *			instance
	 *@param	sid 서비스로 요청을 보내기 위해 client 로 전달되는 messenger
	 *			binder
	 *@param	errorcode 실패 오류 코드
	 *@throws	RemoteException
	 */			 
	public void onConnectFailed(IBinder api, IBinder sid, String errorcode) throws RemoteException;
	
	/**
	 * <p>서비스 접속 오류를 client에게 전송한다.</p>
	 * @param	errorcode 오류 코드
	 * @throws 	RemoteException
	 */			 
	public void onConnectError(String errorcode) throws RemoteException;
	

}
