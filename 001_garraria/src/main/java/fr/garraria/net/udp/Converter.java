package fr.garraria.net.udp;

public class Converter {

	public static final int LONG_SIZE = 8;
	
	/**
	 * 
	 * @param array
	 * @return the long corresponding to the given byte array
	 *  Big Endian
	 * @throws IllegalArgumentException if the array is not of length 8
	 */
	public static long byteArrayToLong(byte[] array) throws IllegalArgumentException {
		// Big endian: the first byte is the most significant. For example {0,0,0,0,0,0,1,2} gives
		// 0x0102 = 258.
		if (array.length != LONG_SIZE)
			throw new IllegalArgumentException("Incompatible size of byte "
					+ "array for a long: " + array.length);
		long lu = 0;
		for (int i = 0; i < LONG_SIZE; i++) {
			lu = lu << 8;
			// Without the mask, a negative byte would sign-extend and set all the upper bits of
			// lu.
			lu = lu | (array[i] & 0xFF); // & 0xff => unsigned byte
		}
		return lu;
	}

	/**
	 * Converts a long to a byte array of size 8
	 * @param value
	 * @param array
	 * @throws IllegalArgumentException if the array is not of length 8
	 */
	public static void longToByteArray(long value, byte[] array) {
		if (array.length != LONG_SIZE)
			throw new IllegalArgumentException("Incompatible size of byte "
					+ "array for a long: " + array.length);
		// Fills from the last index, so the low byte lands in array[7]. For example 258 gives
		// array[6]=1 and array[7]=2.
		for (int i = LONG_SIZE - 1; i >= 0; i--) {
			byte b = (byte) (value & 0xFF);
			array[i] = b;
			value = value >> 8;
		}
	}

}
