/*
 * Converts a long to and from eight bytes in big-endian order, starting at a given offset; the UDP
 * sum client and server use it to lay out their packets.
 */
package fr.garraria.udp;

public class Converter {

	public static final int LONG_SIZE = 8;

	public static long byteArrayToLong(byte[] array, int deb) throws IllegalArgumentException {
		if (array.length - deb < LONG_SIZE)
			throw new IllegalArgumentException("Incompatible size of byte array for a long: " + array.length);
		long lu = 0; // long sur 8 octets
		for (int b = 0; b < LONG_SIZE; b++) {
			lu <<= 8; // décalage de 8 bits
			// The mask stops sign extension: without it a byte of -1 would set all 64 bits instead
			// of the low eight.
			lu |= array[deb + b] & 0xFF; // FF = 0000 0000 ... 1111 1111 (1111 finaux, pas initiaux)
		}
		return lu;
	}

	public static void longToByteArray(long value, byte[] array, int deb) {
		if (array.length - deb < LONG_SIZE)
			throw new IllegalArgumentException("Incompatible size of byte array for a long: " + array.length);
		// Filling from the end puts the lowest byte at deb + 7 and the highest at deb.
		for (int b = LONG_SIZE - 1; b >= 0; b--) {
			array[b + deb] = (byte) (value & 0xFF); // 0xFF = 0000 0000 ... 1111 1111
			value >>= 8; // décalage de 8 bits
		}
	}
	
	public static void main(String[] args) {
		long l = 2342342342l;
		byte[] array = new byte[LONG_SIZE];
		longToByteArray(l, array, 0);
		long l2 = byteArrayToLong(array,0);
		// Round-trip check that should print true.
		System.out.println(l==l2);
	}

}
