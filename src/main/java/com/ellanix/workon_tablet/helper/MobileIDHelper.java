package com.ellanix.workon_tablet.helper;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper for generating mobile id bar code.
 */
public class MobileIDHelper
{
	/**
	 * The refresh rate(minutes) on time code part.
	 */
	private static int mTimecodeRefreshRate = 5;

	/**
	 * minute must not be zero, because getTimeCode divides by it.
	 */
	public static void setTimecodeRefreshRate(int minute)
	{
		mTimecodeRefreshRate = minute;
	}

    // 바코드로 QR코드 생성
	
    public static Bitmap generateQRCode(
            String data,
            BarcodeFormat barcodeFormat,
            int width,
            int height)
                    throws WriterException
    {
    	QRCodeWriter qrCodeWriter = new QRCodeWriter();

    	Map<EncodeHintType, Object> qrParam = new HashMap<EncodeHintType, Object>();
    	qrParam.put(EncodeHintType.CHARACTER_SET, "UTF-8");
    	qrParam.put(EncodeHintType.MARGIN, 2);
    	
    	// Always encodes QR_CODE, whatever barcodeFormat holds.
    	BitMatrix bitMatrix = qrCodeWriter.encode(data,
    			BarcodeFormat.QR_CODE,
    			width,
    			height,
    			qrParam);
    	
    	// Sizes come from the matrix, not from width and height, since the writer may return a
    	// larger matrix.
    	int matrixHeight = bitMatrix.getHeight();
    	int matrixWidth = bitMatrix.getWidth();
    	
    	// Bitmap wrapping the image.
    	Bitmap bmp = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
    	
    	for (int x = 0; x < matrixWidth; x++)
    	{
    	    for (int y = 0; y < matrixHeight; y++)
    	    {
    	        bmp.setPixel(x, y, bitMatrix.get(x,y) ? Color.BLACK: Color.WHITE);
    	    }
    	}
    	
    	return bmp;
    }

    /**
     * Gets byte data encoded base on internal barcode format.
     * 
     * @param timecodePart "0" omits the time code, "1" appends it.
     */
    public static byte[] getCodebyte(String siteCode, String tableId, String identKey, String timecodePart)
    {
    	return getCodeString(siteCode, tableId, identKey, timecodePart).getBytes();
    }
    
    /**
     * Gets text encoded base on internal barcode format.
     * 
     * @param timecodePart "0" omits the time code, "1" appends it.
     * @return the text, or null for any other timecodePart
     */
	public static String getCodeString(String siteCode, String tableId, String identKey, String timecodePart)
    {
		String timeCodeString = "";
		
    	int time_code = getTimeCode();
    	// left-pad the time code with zeros to 10 digits
    	timeCodeString = "0000000000".substring( 0, 10-Integer.toString(time_code).length()) + time_code;

    	// A null timecodePart throws here.
    	if (timecodePart.equals("0"))
    	{
    		return siteCode + "\n" + tableId + "\n" + identKey;
    	}
    	else if (timecodePart.equals("1"))
    	{
    		return siteCode + "\n" + tableId + "\n" + identKey + "\n" + timeCodeString;
    	}
    	
    	return null;
    }	

    /**
     * Generates barcode of text.
     * <p>
     * Site code, table ID and the current time code, one per line.
     * 
     * @return the text of barcode
     */
	public static String getWorkOnCodeString(String siteCode, String tableId)
    {
    	String timeCodeString = "";
    	int time_code = getTimeCode();

    	timeCodeString = "0000000000".substring( 0, 10-Integer.toString(time_code).length()) + time_code;
    	return  siteCode + "\n" + tableId + "\n" + timeCodeString;
    }

    private static int getTimeCode()
    {
    	Calendar calendar = Calendar.getInstance();
    	// Minutes since the start of the month, divided into refresh-rate buckets, mod 23. For
    	// example, day 3 at 14:07 with rate 5 gives 5167 / 5 = 1033, and 1033 % 23 = 21. The value
    	// changes every rate minutes and wraps at month boundaries.
    	return (calendar.get(Calendar.DAY_OF_MONTH)*1440 + calendar
    			.get(Calendar.HOUR_OF_DAY)*60 + calendar
    			.get(Calendar.MINUTE))/mTimecodeRefreshRate
    			% 23;
    }
}
