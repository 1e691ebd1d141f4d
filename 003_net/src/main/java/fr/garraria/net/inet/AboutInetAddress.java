package fr.garraria.net.inet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AboutInetAddress {
	
	/**
	 * Returns the class of an IPv4 address
	 * @param ia an InetAddress of type ipv4
	 * @return A, B, C, D, E
	 */
	public static String classAddressOf(InetAddress ia){
		byte[] bytes = ia.getAddress();
		if(bytes.length != 4)
			throw new IllegalArgumentException(ia + " is not an IPv4 address");
		// Java bytes are signed, so the mask yields 0..255 (for example 192 instead of -64) before
		// the bits are tested.
		int b0 = bytes[0] & 0xFF;
		// The leading bits pick the class: 0 is A, 10 is B, 110 is C, 1110 is D, anything else is
		// E. For example 172 is 1010 1100, so it is B.
		if( (b0 & 0x80) == 0 )
			return "A";
		if( (b0 & 0xC0) == 0x80 )
			return "B";
		if( (b0 & 0xE0) == 0xC0)
			return "C";
		if( (b0 & 0xF0) == 0xE0)
			return "D";
		return "E";
	}
	
	/**
	 * Print like : [xxx][xxx][xxx][xxx]
	 * @param ia inet address
	 */
	public static void printSquareBrackets(InetAddress ia){
		byte[] bytes = ia.getAddress();
		if(bytes.length == 4){
			for(byte b: bytes){
				System.out.print("[" + (b & 0xFF) + "]");
			}
		}
		else if(bytes.length == 16){
			for (int i=0; i<bytes.length; i++) {
			    System.out.print("[" + Integer.toHexString(bytes[i] & 0xff) + "]");
			}
		}
	}
	
	/**
	 * Print like : [xxx][xxx][xxx][xxx]
	 * For ipv6, prints one bracket per 16-bit group
	 * @param ia inet address
	 */
	public static void printSquareBracketsBis(InetAddress ia){
		byte[] bytes = ia.getAddress();
		if(bytes.length == 4){
			for(byte b: bytes){
				System.out.print("[" + (b & 0xFF) + "]");
			}
		}
		else if(bytes.length == 16){
			for (int i=0; i<bytes.length; i+=2) {
				// Two bytes make one 16-bit group: 0x20, 0x01 gives 0x2001. toHexString drops
				// leading zeros, so 0x0db8 prints as db8.
				int result = (bytes[i] & 0xFF) << 8;
				result  |= (bytes[i+1] & 0xFF);
			    System.out.print("[" + Integer.toHexString(result) + "]");
			}
		}
	}
	
	public static void main(String[] args) throws UnknownHostException {
		InetAddress myLocalHost = InetAddress.getLocalHost();
		System.out.println("My own \"local\" address is : "+myLocalHost);
		if (args.length==0) return;
		String name = args[0];
		InetAddress.getByName(name); // si name est une chaîne codant une  adresse IP v4/v6, la résolution est faite locallement, sinon résolution DNS.
	}
	
}
