/*
 * Converts between a long and its 8-byte big-endian form. A main method checks the round trip for
 * the value given as the first argument.
 */
package fr.garraria.net.udp;

public class Converter {

	public final static int LONG_SIZE = Long.SIZE / Byte.SIZE;
	
	//pre condition: array.length == LONG_SIZE
	public static long byteArrayToLong(byte[] array) throws IllegalArgumentException {
		if(array.length != LONG_SIZE)
			throw new IllegalArgumentException("Incompatible size of byte array for a long: "+ array.length);
		long lu = 0;
		for (int b = 0; b < LONG_SIZE; b++) {
			lu <<= 8;
			// Masking with 0xFF stops sign extension: byte -1 would otherwise OR 64 one-bits into
			// lu. Example: bytes 0,0,0,0,0,0,1,2 give 258.
			lu |= array[b] & 0xFF;
		}
		return lu;
	}
	
	// pre condition : array.length == LONG_SIZE
	// post-condition: array should contain the binary representation of the long value
	public static void longToByteArray(long value, byte[] array) {
		if(array.length != LONG_SIZE)
			throw new IllegalArgumentException("Incompatible size of byte array for a long: "+ array.length);
		// Fills from the last index backwards, so the least significant byte lands in array[7].
		// The arithmetic shift does no harm because each step keeps only the low 8 bits, so
		// negative values round-trip too.
		for (int b = LONG_SIZE - 1; b >= 0; b--) {
			array[b] = (byte) (value & 0xFF);
			value >>= 8;
		}
	}

	public static void main(String[] args) {
		long value = Long.parseLong(args[0]);
		byte[] array = new byte[Long.BYTES];
		longToByteArray(value, array);
		long roundTrip = byteArrayToLong(array);
		System.out.println(value == roundTrip);
	}
}
