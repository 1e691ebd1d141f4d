package fr.garraria.net.inet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AboutInetAddress {

	public static void main(String[] args) throws UnknownHostException {
		
		InetAddress myLocalHost = InetAddress.getLocalHost();	// get Internet address of this host
		System.out.println("My own \"local\" address is : "+myLocalHost);
		
		if(args.length==0) {
			return;
		}
		
		String name = args[0];
		InetAddress.getByName(name);
		InetAddress[] addresses = InetAddress.getAllByName(name);
		for(InetAddress a:addresses) {
			System.out.println(a);
		}
		
	}
	
	public static String classAddressOf(InetAddress ia) {
		byte[] bytes = ia.getAddress();		// get bytes of ia
		if(bytes.length!=4) {
			throw new IllegalArgumentException(ia+" is not an IPv4 address");
		}
		// Masking turns the signed byte into 0..255. For example, byte -64 becomes 192.
		int firstOctet = bytes[0]&0xFF;		// two's complement
		// The class is read from the leading bits of the first octet: 0 gives A, 10 B, 110 C, 1110
		// D, otherwise E. For example, 192 = 1100_0000 gives C.
		if((firstOctet&0b1000_0000)==0) {
			return "A";
		}
		if((firstOctet&0b1100_0000)==0b1000_0000) {
			return "B";
		}
		if((firstOctet&0b1110_0000)==0b1100_0000) {
			return "C";
		}
		if((firstOctet&0b1111_0000)==0b1110_0000) {
			return "D";
		}
		return "E";
	}
	
	// displays all the bytes of a given InetAddress ia, in square brackets
	public static void printSquareBrackets(InetAddress ia) {
		byte[] bytes = ia.getAddress();
		// Only 4-byte and 16-byte addresses print anything.
		if(bytes.length==4) {
			for(byte b:bytes) {		// two's complement
				System.out.print("["+(b&0xFF)+"]");
			}
		}
		else if(bytes.length==16) {
			for(int i=0;i<bytes.length;i++) {
				System.out.print("["+Integer.toHexString(bytes[i]&0xFF)+"]");
			}
		}
	}
	
	// displays a given InetAddress ia in square brackets, IPv6 bytes grouped by pairs
	public static void printSquareBracketsBis(InetAddress ia) {
		byte[] bytes = ia.getAddress();
		if(bytes.length==4) {
			for(byte b:bytes) {		// two's complement
				System.out.print("["+(b&0xFF)+"]");
			}
		}
		else if(bytes.length==16) {
			for(int i=0;i<bytes.length;i+=2) {
				// Two bytes form one 16-bit IPv6 group. For example, 0x20 and 0x01 give 0x2001,
				// printed as "2001" with no leading zeros.
				int twin = (bytes[i]&0xFF)<<8;
				twin |= bytes[i+1]&0xFF;
				System.out.print("["+Integer.toHexString(twin)+"]");
			}
		}
	}

}
