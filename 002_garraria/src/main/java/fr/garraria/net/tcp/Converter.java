/*
 * Converts a long to and from 8 big-endian bytes, e.g. 258 gives t[6] = 1 and t[7] = 2, with all
 * other bytes 0.
 */
package fr.garraria.net.tcp;

public class Converter {
	public static byte[] longToByteArray(long l){
		final byte[] t = new byte[8];		
		for (int i=0; i<8; i++){
			t[7-i] = (byte)(l & 0xFF);
			l>>=8;
		}
		return t;
	}
	
	public static long byteArrayToLong(byte[] t){
		long l = 0;
		for (int i=7; i>=0; i--){
			l<<=8;
			l|=(t[7-i]&0xFF);
		}
		return l;
	}
	
	public static long byteArrayToLong(byte[] t, int offset){
		long l = 0;
		for (int i=7; i>=0; i--){
			l<<=8;
			l|=(t[7-i+offset]&0xFF);
		}
		return l;
	}
}
