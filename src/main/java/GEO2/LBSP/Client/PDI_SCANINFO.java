/*
 * Holds one scanned radio-infrastructure record (type tag, ID, signal strength, frequency,
 * encryption, SSID and motion readings) and serializes its core fields into a big-endian byte
 * packet. packetLen both sizes the buffer and resets FD6_SSID_LEN from the SSID, so packet calls
 * it before writing that length. Records order by descending RSSI, so sorting puts the strongest
 * signal first.
 */
package GEO2.LBSP.Client;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PDI_SCANINFO implements Comparable<Object> 
{
	public final static byte DEF_INFRA_TYPE_WiFi 		= 0x57;	//'W'
	public final static byte DEF_INFRA_TYPE_NFC 		= 0x4E; //'N';
	public final static byte DEF_INFRA_TYPE_Cell 		= 0x43;	//'C'
	public final static byte DEF_INFRA_TYPE_Bluetooth	= 0x42;	//'B'

	public byte FD1_INFRA_TYPE;
	public String FD2_INFRA_ID;				// always 12B (hex string)
	public byte FD3_RSSI;
	public short FD4_FREQ;
	public byte FD5_ENCRYPTION;
	public short FD6_SSID_LEN;
	public String FD7_SSID;
		
	public int FDx_STEP_LEN;
	public double FDx_STEP_FREQ;
	public double FDx_GYRO;
	public double FDx_MAGNETO;
	public String FDx_Extended;

	/**
	 * Any tag other than the four defined bytes maps to "Unknown".
	 */
	public String FD1_INFRA_TYPE() {
		String lsRet;
		
		switch( FD1_INFRA_TYPE ) {
		case DEF_INFRA_TYPE_WiFi:		lsRet = "Wi-Fi";		break;
		case DEF_INFRA_TYPE_NFC:		lsRet = "NFC";			break;
		case DEF_INFRA_TYPE_Cell:		lsRet = "Cellular";		break;
		case DEF_INFRA_TYPE_Bluetooth:	lsRet = "Bluetooth";	break;
		default:						lsRet = "Unknown";		break;
		}

		return lsRet;
	}
	
	
	/**
	 * Copies field by field; the String fields share their immutable instances.
	 */
	public PDI_SCANINFO clone() {
		PDI_SCANINFO loRet = new PDI_SCANINFO();

		loRet.FD1_INFRA_TYPE   = this.FD1_INFRA_TYPE;
		loRet.FD2_INFRA_ID 	   = this.FD2_INFRA_ID;

		loRet.FD3_RSSI 		   = this.FD3_RSSI;
		loRet.FD4_FREQ 		   = this.FD4_FREQ;

		loRet.FD5_ENCRYPTION   = this.FD5_ENCRYPTION;

		loRet.FD6_SSID_LEN	   = this.FD6_SSID_LEN;    
		loRet.FD7_SSID		   = this.FD7_SSID;

		loRet.FDx_STEP_LEN	   = this.FDx_STEP_LEN;
		loRet.FDx_STEP_FREQ    = this.FDx_STEP_FREQ;
		loRet.FDx_GYRO		   = this.FDx_GYRO;
		loRet.FDx_MAGNETO	   = this.FDx_MAGNETO;
		loRet.FDx_Extended	   = this.FDx_Extended;

		return loRet;
	}
	

	public String FD2_INFRA_ID() {
		return new String(FD2_INFRA_ID);
	}

	public String FD7_SSID() {
		return new String(FD7_SSID);
	}
	
	public byte[] packet() {
		// Calling packetLen here refreshes FD6_SSID_LEN before it is written. The FDx_ fields are
		// not part of the packet.
		ByteBuffer loPacket = ByteBuffer.allocate( packetLen() );
		loPacket.order(ByteOrder.BIG_ENDIAN);
		
		try {
            loPacket.put(FD1_INFRA_TYPE);
            // packetLen counts exactly 12 bytes for the ID, so the ID must encode to 12 ASCII
            // characters.
            loPacket.put(FD2_INFRA_ID.getBytes("us-ascii"));
            loPacket.put(FD3_RSSI);
            loPacket.putShort(FD4_FREQ);
            loPacket.put(FD5_ENCRYPTION);
            loPacket.putShort(FD6_SSID_LEN);
            loPacket.put(FD7_SSID.getBytes("us-ascii"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
		
		return loPacket.array();
	}

	public int packetLen() {
		FD6_SSID_LEN = (short)FD7_SSID.length();
		// Header is 1 type + 12 ID + 1 RSSI + 2 frequency + 1 encryption + 2 length = 19 bytes
		// plus the SSID, e.g. SSID "home" gives 23.
		return( 1+12+1+2+1+2+FD6_SSID_LEN );
	}

	@Override
	public int compareTo(Object o) {
		if( FD3_RSSI < ((PDI_SCANINFO)o).FD3_RSSI ) {
			return 1;
		} else if( FD3_RSSI == ((PDI_SCANINFO)o).FD3_RSSI ) {
			return 0;
		} else {
			return -1;
		}
	}
	
	
}
