/*
 * Unit test of the eight-byte big-endian conversion in net.udp.Converter: a fixed value, round
 * trips at the extremes, and rejection of arrays that are not eight bytes long.
 */
package fr.garraria.net.udp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ConverterTest {
	@Test
	void bigEndianRoundTripsAndLengthChecks() {
		byte[] array = new byte[8];
		// 258 = 1*256 + 2, so the last two bytes hold 1 and 2.
		Converter.longToByteArray(258, array);
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 1, 2 }, array);
		for (long l : new long[] { -1, Long.MIN_VALUE, Long.MAX_VALUE, -258 }) {
			Converter.longToByteArray(l, array);
			assertEquals(l, Converter.byteArrayToLong(array));
		}
		assertThrows(IllegalArgumentException.class, () -> Converter.byteArrayToLong(new byte[7]));
		assertThrows(IllegalArgumentException.class, () -> Converter.longToByteArray(1, new byte[9]));
	}
}
