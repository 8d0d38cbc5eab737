package com.kt.ollehusimmanager.otaclient;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.kt.ollehusimmanager.aidl.CardApi;
import com.kt.ollehusimmanager.aidl.IOtaService;
import com.kt.ollehusimmanager.aidl.IVerifyConnection;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the binding and registration state shared by UsimLib. api and serviceMessenger stay null
 * until VerifyCallback.onConnected runs, and they are cleared on disconnect or finalize.
 */
class UFinClientBase {
	protected UFinConnection connection;
	protected CardApi api;
	protected IOtaService service;
	protected String clientId;
	protected Context context;
	private boolean bound; // AIDL Service 호출 성공여부
	protected boolean debug;
	protected Messenger serviceMessenger;

	/**
	 * Maps the request id in arg2 to the callback that receives the replies to that request.
	 */
	protected Map<Integer, UsimCallback> callbacks = Collections.synchronizedMap(new HashMap<Integer, UsimCallback>());  //callbacks 개체를 담을 map

	/**
	 * Grows by one per sendRequest and is used as the request id.
	 */
	private int msgCounter;
	
	/***** AIDL Service 접속  / 콜백함수 (start) *******/
	// AIDL 서비스 접속 콜백객체
	private ServiceConnection serviceConnection = new UsimServiceConnection(this);
	
	IVerifyConnection verifyCallback = new VerifyCallback(this);
	
	/***** AIDL Service 접속  / 콜백함수 (end)*******/


	/****** 핸들러 객체 (start) *******/

	private ClientHandler clientHandler = new ClientHandler(this); 
	
	/****** 핸들러 객체 (end) *******/
	
	
	// 서비스로부터 결과를 수신할 Messenger 객체
	private Messenger replyMessenger = new Messenger(clientHandler);

	public UFinClientBase(){
	}
	
	/**
	 * UFIN 서비스 접속 종료
	 */	
	public void UFIN_Finalize(){
		if(service!=null) {
			try {
				// Fields are cleared before unregisterClient, so they are null even if that call
				// throws.
				api = null;
				serviceMessenger = null;
				service.unregisterClient(verifyCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// unbindService runs only when bindService reported success.
		if(bound) context.unbindService(serviceConnection);
		bound = false;
	}
	
	/**
	 * UFIN 초기화 및 서비스 접속 .<br>
	 * @param 	context		호출측 activity/server 
	 * @param 	clientId	클라이언트명 
	 * @param 	debug		디버깅 모드 여부
	 * @param 	connection	클라이언트 콜백 객체 
	 */	
	public void UFIN_Initialize(final Context context, final String clientId, final boolean debug, final UFinConnection connection){
		this.context = context;
		this.clientId = clientId;
		this.debug = debug;
		this.connection = connection;

		//KTClientService 이 구동되었는지 확인.
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		boolean isExist = false;
		// Looks for any running service from the package, not only KTClientService.
		for(final ActivityManager.RunningServiceInfo info:activityManager.getRunningServices(Integer.MAX_VALUE)){
			if(info.service.getPackageName().equals("com.kt.ollehusimmanager"))
			{
				isExist = true;
				break;
			}
		}
		//KTClientService 이 구동되지 않았으면 서비스를 시작한다.
		if(!isExist){
			final Intent serviceIntent = new Intent();
			serviceIntent.setClassName("com.kt.ollehusimmanager", "com.kt.ollehusimmanager.KTClientService");
			// Starting the service before binding keeps it running after this client unbinds.
			context.startService(serviceIntent);
		}
		if(!this.bound){
			final Intent serviceIntent = new Intent();
			serviceIntent.setClassName("com.kt.ollehusimmanager", "com.kt.ollehusimmanager.KTClientService");
			this.bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

			if(!this.bound){
				// A failed bind is still unbound here, and the client is told with code 7000.
				context.unbindService(serviceConnection);
				this.connection.onServiceConnectFail("7000");
			}
		}
	}
	
	/**
	 * AIDL 명령 전송을 위한 공통 처리.
	 */	
	protected final synchronized void sendRequest(final int command, final Bundle param, final UsimCallback callback) {
		try {
			if(serviceMessenger == null){
				// 7007 means not connected yet, so nothing is sent.
				callback.onError(String.valueOf(7007));	
			}else{
				final Message msg = Message.obtain(null, command, param);
				msg.replyTo = replyMessenger;
				msg.arg2 = ++msgCounter;
				// The callback is stored before sending, so a reply handled at once still finds it.
				callbacks.put(msg.arg2, callback);
				serviceMessenger.send(msg);
			}
		} catch (RemoteException ex) {
			// 서비스로 메시지 전송 실패
			Log.e("UFinIFCard", "", ex);
			// 7005 reports that sending to the service failed.
			callback.onError(String.valueOf(7005));
		}		
	}
}
