/*
 * Runs 002's UDP clients against the UDP servers of 002 or 001 and checks their printed output.
 * against starts the server on a free port, waits with awaitBound until it holds that port, and
 * only then runs the client with localhost and the port in front of the caller's arguments. The
 * last two tests exercise Converter and ConverterA, both through their main methods and directly,
 * on offsets, lengths and negative values.
 */
package fr.garraria.net.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class UdpTest {
	/** Runs the client of 002 with these arguments against the server of part on a free port. */
	private static String against(String part, String server, String client, String input, Object... args) throws Exception {
		int port = Proc.freePort();
		try (Proc s = Proc.run(part, server, port)) {
			// awaitBound probes by binding the port itself and restarts the server if the probe
			// made it fail, so the client never starts before the server holds the port.
			s.awaitBound(port);
			// Builds localhost, port, then the caller's arguments; with "hello" the client gets
			// localhost, port, hello.
			Object[] all = new Object[args.length + 2];
			all[0] = "localhost";
			all[1] = port;
			System.arraycopy(args, 0, all, 2, args.length);
			try (Proc c = Proc.run("002_garraria", client, all)) {
				return c.send(input).end();
			}
		}
	}

	@Test
	void echoServerAndItsTwoClients() throws Exception {
		// The two echo clients print differently, one in French and one in English, so each is
		// matched on its own wording.
		assertTrue(against("002_garraria", "net.udp.EchoUDPServer", "net.udp.ClientEchoUDP", "", "hello").contains("contenant : hello\n"));
		assertTrue(against("002_garraria", "net.udp.EchoUDPServer", "net.udp.EchoUDPClient", "", "hello").endsWith("containing:\nhello\n"));
	}

	@Test
	void longSumDummyServerAndClient() throws Exception {
		assertTrue(against("002_garraria", "net.udp.ServerLongSumDummy", "net.udp.ClientLongSumDummy", "").contains("Received answer :1225\n"));
	}

	@Test
	void longSumServerOf001AndLongSumClient() throws Exception {
		// The two printed results, 3 + 4 = 7 and -1, match the two groups of numbers that each end
		// with a 0.
		assertTrue(against("001_garraria", "net.udp.LongSumServer", "net.udp.LongSumClient", "3 4 0 -1 0").startsWith("7\n-1\n"));
	}

	@Test
	void longSumServerOf001WithDummyAndSmartClients() throws Exception {
		// The smart client is started with no arguments, so this server is put on a fixed port
		// instead of a free one.
		try (Proc s = Proc.run("001_garraria", "udp.LongSumServer", 7778)) {
			s.awaitBound(7778);
			try (Proc dummy = Proc.run("002_garraria", "net.udp.DummyLongSumClient", "localhost", 7778);
					Proc smart = Proc.run("002_garraria", "net.udp.SmartLongSumClient")) {
				// Both outputs go into the failure message, so a failure shows which client did
				// not end with true.
				assertTrue(dummy.end().endsWith("true\n") && smart.end().endsWith("true\n"), dummy.out() + smart.out());
			}
		}
	}

	@Test
	void converterMainsRoundTripNegativeValues() throws Exception {
		for (String converter : new String[] { "net.udp.Converter", "net.udp.ConverterA" }) {
			// Long.MIN_VALUE + 1 exercises the sign bits; each converter's main must print true
			// for this value.
			try (Proc p = Proc.run("002_garraria", converter, Long.MIN_VALUE + 1)) {
				assertEquals("true\n", p.end());
			}
		}
	}

	@Test
	void converterOffsetsAndLengths() {
		byte[] array = new byte[24];
		// Writing -3 at offset 16 fills bytes 16 to 23 with 0xFF except the last one, which holds
		// 0xFD; that low byte sitting at index 23 shows the order is big-endian.
		ConverterA.longToByteArray(-3, array, 16);
		assertEquals(-3, ConverterA.byteArrayToLong(array, 16));
		assertEquals(-3, array[23]);
		// Bytes 8 to 15 were never written, so they still read as 0.
		assertEquals(0, ConverterA.byteArrayToLong(array, 8));
		// Offset 17 would need bytes 17 to 24, one past the 24-byte array, so both directions must
		// refuse it.
		assertThrows(IllegalArgumentException.class, () -> ConverterA.byteArrayToLong(array, 17));
		assertThrows(IllegalArgumentException.class, () -> ConverterA.longToByteArray(1, array, 17));
		// The offset-free forms take exactly 8 bytes; 7 or 9 bytes must be refused.
		assertThrows(IllegalArgumentException.class, () -> ConverterA.byteArrayToLong(new byte[7]));
		assertThrows(IllegalArgumentException.class, () -> Converter.byteArrayToLong(new byte[9]));
		assertThrows(IllegalArgumentException.class, () -> Converter.longToByteArray(1, new byte[7]));
	}
}
