/*
 * Tests udp.LongSumServer in two ways: the dummy and smart clients must each end by printing true,
 * and a raw DatagramSocket checks the packets. A request is three longs (position, size, value).
 * An answer is one byte followed by a long.
 */
package fr.garraria.udp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class LongSumServerTest {
	@Test
	void dummyAndSmartClientsGetTheSum() throws Exception {
		// Fixed port 7778, because the clients are run without arguments.
		try (Proc server = Proc.run("001_garraria", "udp.LongSumServer", 7778)) {
			server.awaitBound(7778);
			for (String client : new String[] { "udp.DummyLongSumClient", "udp.SmartLongSumClient" }) {
				try (Proc c = Proc.run("001_garraria", client)) {
					assertTrue(c.end().endsWith("true\n"), c.out());
				}
			}
		}
	}

	private static byte[] packet(long pos, long size, long value) {
		return ByteBuffer.allocate(24).putLong(pos).putLong(size).putLong(value).array();
	}

	@Test
	void positionCountsOnceAndOtherSizesGetNoAnswer() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("001_garraria", "udp.LongSumServer", port); DatagramSocket ds = new DatagramSocket()) {
			server.awaitBound(port);
			// The answer to the operand at position 0 of 2: a 0 byte, then the long 0.
			byte[] ack0 = ByteBuffer.allocate(9).put((byte) 0).putLong(0).array();
			assertArrayEquals(ack0, Proc.ask(ds, port, packet(0, 2, 5), 5000));
			// The same packet gets the same answer again, and its 5 is not added twice: the later
			// total is 12.
			assertArrayEquals(ack0, Proc.ask(ds, port, packet(0, 2, 5), 5000));
			// A 16-byte packet is not a request and gets no answer, so the next datagram read is
			// the reply to position 1.
			Proc.sendTo(ds, port, new byte[16]);
			// Position 1 completes both operands: byte 1 and the total 5 + 7 = 12.
			assertArrayEquals(ByteBuffer.allocate(9).put((byte) 1).putLong(12).array(), Proc.ask(ds, port, packet(1, 2, 7), 5000));
		}
	}

	@Test
	void converterRoundTripsAtAnOffsetAndChecksIt() throws Exception {
		try (Proc p = Proc.run("001_garraria", "udp.Converter")) {
			assertEquals("true\n", p.end());
		}
		byte[] array = new byte[12];
		// At offset 4 the long fills bytes 4 to 11. -2 has every bit set except the lowest, so its
		// last byte also reads -2.
		Converter.longToByteArray(-2, array, 4);
		assertEquals(-2, Converter.byteArrayToLong(array, 4));
		assertEquals(-2, array[11]);
		// Offset 5 would need bytes 5 to 12 of a 12-byte array, so both directions refuse it.
		assertThrows(IllegalArgumentException.class, () -> Converter.byteArrayToLong(array, 5));
		assertThrows(IllegalArgumentException.class, () -> Converter.longToByteArray(1, array, 5));
	}
}
