package com.kt.ollehusimmanager.otaclient;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.kt.ollehusimmanager.rcvdata.OTAResultData;

/**
 * AIDL 서비스로 부터 비동기 처리된 결과를 콜백 객체로 전달하는 핸들러
 */	
public final class ClientHandler extends Handler {
	/**
	 * Routes each reply to the callback registered under msg.arg2, and uses msg.arg1 as the result
	 * kind.
	 */
	private UFinClientBase owner;
	protected ClientHandler( final UFinClientBase from)
	{
		owner = from;
	}
	
	@Override
	public final void handleMessage(final Message msg) {
		// arg2 is the request id set in sendRequest. Entries are never removed, so later replies
		// with the same id still find the callback.
		final UsimCallback callback = owner.callbacks.get(msg.arg2);
		if (callback == null) { 
			// 콜백객체가 존재치 않는 경우
			Log.e("UFinIFCard", "Callback object not found. msgId=" + msg.arg2);
		} else {
			Bundle bundle = (Bundle) msg.obj;
			if (bundle != null)
				bundle.setClassLoader(this.getClass().getClassLoader());
			switch (msg.arg1) {
			case 1000: // 성공
				callback.onSuccess();
				break;
			case 4000: // 실패
				// The 3000, 4000 and 5000 cases read the bundle and need a non-null msg.obj.
				callback.onError(bundle.getString("key"));
				break;
			case 3000: // 진행 메시지
				callback.onProgressMessage(bundle.getString("key"));
				break;
			case 2000: // 진행 상태
				callback.onProgress();
				break;
			case 5000: // 결과 데이터
				callback.onData((OTAResultData)bundle.getParcelable("data"));
				break;
			default:
				// 규격에 정의되지 않는 응답
				callback.onError(String.valueOf(7005));
				break;
			}
		}
	}
}
