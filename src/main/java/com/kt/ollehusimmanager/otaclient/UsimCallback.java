package com.kt.ollehusimmanager.otaclient;

import android.os.Handler;
import android.os.Message;

import com.kt.ollehusimmanager.rcvdata.OTAResultData;

/**
 * <p>Handler를 통해서 client에 OTA 명령의 <b>진행 상태정보</b>와 <b>최종 결과</b>를 리턴한다.</P>
 */	
public class UsimCallback {
	/**
	 * Keeps the UsimLib's handler as it was when the request was made.
	 */
	final	Handler handler;
	
	UsimCallback(final UsimLib from){
		handler = from.handler;
	}
	/**
	 * <p>Handler를 통해서 client에 OTA 명령의 <b>최종 결과</b>(data)를 리턴한다.</P>
	 */	
	public void onData(final OTAResultData data) {
		// Passes only data.getResultData() as the CLIENT_DATA payload.
		handler.sendMessage(Message.obtain(null, UsimLib.CLIENT_DATA, data.getResultData()));
	}
	
	/**
	 * <p>Handler를 통해서 client에 OTA 명령의 <b>진행 상태정보</b>를 리턴한다.</P>
	 */		
	public void onProgressMessage(final String msg) {
		handler.sendMessage(Message.obtain(null, UsimLib.CLIENT_PROGRESS_MESSAGE, msg));
	}
	
	/**
	 * <p>Handler를 통해서 client에 OTA 명령의 <b>진행 상태정보</b>를 리턴한다.</P>
	 */		
	public void onProgress() {
		// A progress event with no text uses the same CLIENT_PROGRESS_MESSAGE code and a null obj.
		handler.sendEmptyMessage(UsimLib.CLIENT_PROGRESS_MESSAGE);
	}
	
	/**
	 * <p>Handler를 통해서 client에 OTA 명령의 <b>최종 실패사항</b>을 리턴한다.</P>
	 */		
	public void onError(final String errorCode) {
		// The error code string goes to the Handler as obj.
		handler.sendMessage(Message.obtain(null, UsimLib.CLIENT_FAIL, errorCode));
	}

	/**
	 * <p>Handler를 통해서 client에 OTA 명령의 <b>최종 성공사항</b>을 리턴한다.</P>
	 */			
	public void onSuccess() {
		handler.sendEmptyMessage(UsimLib.CLIENT_SUCCESS);
	}
}
