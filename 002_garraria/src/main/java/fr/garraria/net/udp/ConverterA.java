/*
 * Does the same big-endian long/byte conversions as Converter, plus overloads that read or write
 * the 8 bytes at an offset inside a larger array, so several longs can share one buffer. Each
 * method checks the array length against the needed span before touching it.
 */
package fr.garraria.net.udp;

public class ConverterA {

	public final static int LONG_SIZE = Long.SIZE / Byte.SIZE;
	
	//pre condition: array.length == LONG_SIZE
	public static long byteArrayToLong(byte[] array) throws IllegalArgumentException {
		if(array.length != LONG_SIZE)
			throw new IllegalArgumentException("Incompatible size of byte array for a long: "+ array.length);
		long lu = 0;
		for (int b = 0; b < LONG_SIZE; b++) {
			lu <<= Byte.SIZE;
			lu |= array[b] & 0xFF;
		}
		return lu;
	}
	
	public static long byteArrayToLong(byte[] array,int offset) throws IllegalArgumentException {
		// Needs bytes offset through offset+7: with a 24-byte array, offsets 0 to 16 pass and 17
		// throws.
		if(array.length < offset + LONG_SIZE)
			throw new IllegalArgumentException("Incompatible  parameters: offset=" + offset + " array.length="+ array.length);
		long lu = 0;
		for (int b = 0; b < LONG_SIZE; b++) {
			lu <<= Byte.SIZE;
			// The byte at offset is the most significant; the mask keeps each byte unsigned before
			// it is OR-ed in.
			lu |= array[offset + b] & 0xFF;
		}
		return lu;
	}
	// pre condition : array.length == LONG_SIZE
	// post-condition: array should contain the binary representation of the long value
	public static void longToByteArray(long value, byte[] array) {
		if(array.length != LONG_SIZE)
			throw new IllegalArgumentException("Incompatible size of byte array for a long: "+ array.length);
		for (int b = LONG_SIZE - 1; b >= 0; b--) {
			array[b] = (byte) (value & 0xFF);
			value >>= Byte.SIZE;
		}
	}
	
	// pre condition : offset + LONG_SIZE <=array.length
	// post-condition: array[offset..offset+LONG_SIZE] contain the binary representation of value
	public static void longToByteArray(long value, byte[] array, int offset) {
		// Same span rule as the reading overload; bytes outside offset..offset+7 are left
		// untouched.
		if(offset + LONG_SIZE > array.length)
			throw new IllegalArgumentException("Incompatible parameters: offset="+ offset + " array.length="+ array.length);
		// Writes the low byte to array[offset+7] first, so value 258 at offset 8 puts 1 in
		// array[14] and 2 in array[15].
		for (int b = LONG_SIZE - 1; b >= 0; b--) {
			array[offset + b] = (byte) (value & 0xFF);
			value >>= Byte.SIZE;
		}
	}

	/**
	 * Checks the round trip through the whole-array overloads and prints true when the parsed
	 * value survives encoding and decoding.
	 */
	public static void main(String[] args) {
		long value = Long.parseLong(args[0]);
		byte[] array = new byte[LONG_SIZE];
		longToByteArray(value, array);
		long roundTrip = byteArrayToLong(array);
		System.out.println(value == roundTrip);
	}
}
