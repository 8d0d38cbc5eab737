package com.kt.ollehusimmanager.otaclient;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

/**	<p>
 * 	Client에서 Service 프로세스와 바인딩 및 명령을 전송한다.
 *</p>
 * <p>
 * 		OTA 명령/결과(진행상태, 최종 성공/실패)를 <b>비 동기 방식</b>으로 처리하기 <br>
 * 		때문에 최종 내역은 Client에서 구현한 Handler에서 구현하여 처리 한다.<br>
 * </p>
 * <p>
 * <b>Handler 처리 메시지 상수 값</b> <br>
 * 	1. 진행 상태 [CLIENT_PROGRESS_MESSAGE]<br>
 * 	2. 최종 성공결과 [CLIENT_SUCCESS]<br>
 * 	3. 최종 에러[CLIENT_FAIL]<br>
 * 	4. 결과 데이터[CLIENT_DATA]<br>
 * </p>
 */
public class UsimLib extends UFinClientBase {

	/**
	 * Destination for results of the request being made. Each request method overwrites it; the
	 * request's callback keeps it, so each Handler receives the results of its own requests.
	 */
	Handler handler;

	// Receiver Code
	/**	<p>
	 * 	OTA 요청명령의 <b>진행 상태정보</b>를 처리하는 <br>
	 * 	Handler 메시지 상수
	 *</p>
	 */
	public static final int CLIENT_PROGRESS_MESSAGE = 100;

	/**	<p>
	 * 	<b>OTA 요청 성공 결과</b>를 처리하는 <br>
	 * 	Handler 메시지 상수
	 *</p>
	 */
	public static final int CLIENT_SUCCESS = 200;	
	
	/**	<p>
	 * 	<b>OTA 요청 실패 에러</b>를 처리하는 <br>
	 * 	Handler 메시지 상수
	 *</p>
	 */
	public static final int CLIENT_FAIL = 300;
	
	/**	<p>
	 * 	<b>OTA 요청에 대한 데이터</b>를 처리하는 <br>
	 * 	Handler 메시지 상수
	 *</p>
	 */
	public static final int CLIENT_DATA = 400;

	/**
	 * Replaced on every request and not read again after sending.
	 */
	private Bundle requestBundle; //요청 객체

	/**
	 * Replaced on every request; it forwards to the handler of its own request.
	 */
	private UsimCallback callback = new UsimCallback(this);

	/**
	 * USIM 정보 요청(결과는 Handler로 전달)
	 * @param	handle		USIM handle
	 * @param 	h			결과를 수신할 Handler
	 */ 
	public void UFIN_GetUsimInfo(final byte[] handle, Handler h){
		this.handler = h;
		callback = new UsimCallback(this);
		requestBundle = new Bundle();
		requestBundle.putByteArray("handle", handle);
		// Command 513 requests USIM info. The reply comes asynchronously through the handler.
		sendRequest(513, requestBundle, callback);
	}

	/**
	 * SD 생성 요청(otaType "I", 결과는 Handler로 전달)
	 * @param	handle		USIM handle
	 * @param 	aid			AID
	 * @param	aidKey		AID 키
	 * @param	cardID		카드 ID
	 * @param	cardCo		카드사
	 * @param	h			결과를 수신할 Handler
	 */ 
	public void UFIN_SD_Create(byte[] handle, byte[] aid, String aidKey, String cardID, String cardCo, Handler h){
		// Create and delete both send command 258 and differ only in otaType, "I" or "D".
		this.handler = h;
		callback = new UsimCallback(this);
		requestBundle = new Bundle();
		requestBundle.putByteArray("handle", handle);
		requestBundle.putByteArray("aid", aid);
		requestBundle.putString("aidKey", aidKey);
		requestBundle.putString("cardID", cardID);
		requestBundle.putString("cardCo", cardCo);
		requestBundle.putString("otaType", "I");
		sendRequest(258, requestBundle, callback);
	}

	/**
	 * SD 삭제 요청(otaType "D", 결과는 Handler로 전달)
	 * @param	handle		USIM handle
	 * @param 	aid			AID
	 * @param	aidKey		AID 키
	 * @param	cardID		카드 ID
	 * @param	cardCo		카드사
	 * @param	h			결과를 수신할 Handler
	 */ 
	public void UFIN_SD_Delete(final byte[] handle, byte[] aid, String aidKey, String cardID, String cardCo, Handler h){
		this.handler = h;
		callback = new UsimCallback(this);
		requestBundle = new Bundle();
		requestBundle.putByteArray("handle", handle);
		requestBundle.putByteArray("aid", aid);
		requestBundle.putString("aidKey", aidKey);
		requestBundle.putString("cardID", cardID);
		requestBundle.putString("cardCo", cardCo);
		requestBundle.putString("otaType", "D");
		// Same command as create. otaType "D" selects deletion.
		sendRequest(258, requestBundle, callback);
	}

	/*** 이후부터 USIM Card와 연결된 명령 (start) *****/	

	/** 채널을 open한다.
	 * @param 	handle		USIM handle
	 * @param 	dfName		DF 이름
	 * @param 	channel		open된 채널 번호
	 * @return	서비스 결과 코드 (7007: 서비스 미연결, 7005: 통신 오류)
	 */ 
	public long UFIN_Open(final byte[] handle, final byte[] dfName, final int[] channel){
		try {
			if(api==null) return 7007L;
			else return api.open(handle, dfName, channel);	
		} catch (RemoteException e) {

			return 7005L;
		}		
	}
	
	/** handle에 지정된 채널을 close한다.
	 * @param 	handle		USIM handle
	 * @param 	closeMode	close 모드
	 * @return	서비스 결과 코드 (7007: 서비스 미연결, 7005: 통신 오류)
	 */	
	public long UFIN_Close(byte[] handle, byte closeMode){
		try {
			if(api==null) return 7007L;
			else return api.close(handle, closeMode);
		} catch (RemoteException e) {

			return 7005L;
		}	
	}
	
	/** handle에 지정된 채널번호를 가져온다
	 * @param 	handle		USIM handle
	 * @param 	channelUsed	본 명령에 의해 채널 번호가 전달된다.
	 * @return	서비스 결과 코드 (7007: 서비스 미연결, 7005: 통신 오류)
	 */	
	public long UFIN_GetHandle(final byte[] handle, final int[] channelUsed){
		try {
			if(api==null) return 7007L;
			else return api.getHandle(handle, channelUsed);
		} catch (RemoteException e) {
			return 7005L;
		}	
	}

	/** 파일을 선택하고 FCI를 반환
	 * @param 	handle		USIM handle
	 * @param 	selMode	Selection Mode
	 * @param 	fileId		파일선택을 위한 대상 ID
	 * @param 	selPtr		선택 경로 또는 AID 값
	 * @param 	FCIDelflag	OUT 파라미터
	 * @param 	FCIout		OUT, FCI 값
	 * @return	서비스 결과 코드 (7007: 서비스 미연결, 7005: 통신 오류)
	 */	
	public long UFIN_Select(final byte[] handle, final byte[] selMode, final String fileId, final byte[] selPtr, final int[] FCIDelflag,
			final byte[] FCIout){
		try {
			if(api==null) return 7007L;
			else return api.select(handle, selMode, fileId, selPtr, FCIDelflag, FCIout);
		} catch (RemoteException e) {

			return 7005L;
		}	
	}

	/** CIN을 제공한다
	 * @param 	handle		USIM handle
	 * @param 	responseData	응답 데이터
	 * @param 	responseDataLen	응답 데이터 길이
	 * @return	서비스 결과 코드 (7007: 서비스 미연결, 7005: 통신 오류)
	 */	
	public long UFIN_GetCIN(final byte[] handle, final byte[] responseData, final int[] responseDataLen){
		try {
			if(api==null) return 7007L;
			else return api.getCin(handle, responseData, responseDataLen);
		} catch (RemoteException e) {
			return 7005L;
		}
	}

	/** CSN을 제공한다
	 * @param 	handle		USIM handle
	 * @param 	responseData	응답 데이터
	 * @param 	responseDataLen	응답 데이터 길이
	 * @return	서비스 결과 코드 (7007: 서비스 미연결, 7005: 통신 오류)
	 */	
	public long UFIN_GetCSN(final byte[] handle, final byte[] responseData, final int[] responseDataLen){
		try {
			if(api==null) return 7007L;
			else return api.getCsn(handle, responseData, responseDataLen);
		} catch (RemoteException e) {
			return 7005L;
		}
	}

	/** card 인식번호(ICCID)를 제공한다
	 * @param 	handle		USIM handle
	 * @param 	responseData	응답 데이터
	 * @param 	responseDataLen	응답 데이터 길이
	 * @return	서비스 결과 코드 (7007: 서비스 미연결, 7005: 통신 오류)
	 */	
	public long UFIN_GetICCID(final byte[] handle, final byte[] responseData, final int[] responseDataLen){
		try {
			if(api==null) return 7007L;
			else return api.getIccid(handle, responseData, responseDataLen);
		} catch (RemoteException e) {
			return 7005L;
		}	
		
	}

	/** 사용자의 전화번호를 제공한다
	 * @param 	handle		USIM handle
	 * @param 	responseData	응답 데이터
	 * @param 	responseDataLen	응답 데이터 길이
	 * @return	서비스 결과 코드 (7007: 서비스 미연결, 7005: 통신 오류)
	 */	
	public long UFIN_GetPhoneNumber(final byte[] handle, final byte[] responseData, final int[] responseDataLen){
		try {
			if(api==null) return 7007L;
			else return api.getPhoneNumber(handle, responseData, responseDataLen);
		} catch (RemoteException e) {
			return 7005L;
		}	
	}

	/** APDU를 전송한다.
	 * SELECT 명령(INS 0xA4)이나 3바이트 미만의 APDU는 전송하지 않고 2를 반환한다.
	 * @param 	handle		USIM handle
	 * @param 	apdu		전송할 APDU
	 * @param 	option		전송 옵션
	 * @param 	responseData	응답 데이터
	 * @param 	responseDataLen	응답 데이터 길이
	 * @return	서비스 결과 코드 (7007: 서비스 미연결, 7005: 통신 오류)
	 */	
	public long UFIN_Transmit(final byte[] handle, final byte[] apdu, final int option, final byte[] responseData, final int[] responseDataLen){
		// An APDU that is null or shorter than 3 bytes, or has INS byte (index 1) 0xA4, is never
		// sent, and the method returns 2. For example, {0x00, 0xA4, 0x04} returns 2.
		try {
			if(api==null) return 7007L;
			else 
			{
				if(apdu!= null && apdu.length > 2){	
					// Masking with 0xFF makes the signed byte compare correctly with 0xA4.
					if( (apdu[1] & 0xFF) == 0xA4) //Select 명령 차단
					{
						return 0x02L;
					}
					else
						return api.transmit(handle, apdu, option, responseData, responseDataLen);
				}
				else
				{
					return 0x02L;
				}
			}
		} catch (RemoteException e) {
			return 7005L;
		}	
	}

	
	/*** 이후부터 USIM Card와 연결된 명령 (end) *****/	
	
	
}
