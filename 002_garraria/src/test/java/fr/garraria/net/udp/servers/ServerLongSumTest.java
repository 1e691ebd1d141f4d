/*
 * Checks the 002 UDP ServerLongSum twice: through its own validator, and with packets built by
 * packet and sent from a plain DatagramSocket. The second test walks one session: two values acked
 * by position, the sum pushed by the server, three malformed requests dropped, and a clean request
 * acknowledged.
 */
package fr.garraria.net.udp.servers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramSocket;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class ServerLongSumTest {
	@Test
	void validatorPassesAgainstTheServer() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("002_garraria", "net.udp.servers.ServerLongSum", port)) {
			server.awaitBound(port);
			try (Proc validator = Proc.run("002_garraria", "net.udp.servers.ValidatorLongSumUDP", "localhost", port)) {
				String out = validator.end();
				// The validator's output must report 5 successful steps and 2 passed tests.
				assertEquals(5, Proc.count(out, "succeeded"), out);
				assertEquals(2, Proc.count(out, "Test passed"), out);
			}
		}
	}

	/**
	 * One opcode byte followed by big-endian longs; packet(2, 7, 0) is 17 bytes.
	 */
	private static byte[] packet(int opcode, long... fields) {
		ByteBuffer bb = ByteBuffer.allocate(1 + 8 * fields.length).put((byte) opcode);
		for (long f : fields) {
			bb.putLong(f);
		}
		return bb.array();
	}

	@Test
	void rulesTheRequesterRestsOn() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("002_garraria", "net.udp.servers.ServerLongSum", port);
				DatagramSocket ds = new DatagramSocket()) {
			server.awaitBound(port);
			// Session 7 sends the value 10 at position 0 out of 2 and must get an ack for session
			// 7, position 0.
			assertArrayEquals(packet(2, 7, 0), Proc.ask(ds, port, packet(1, 7, 0, 2, 10), 5000));
			// a duplicate position is acked, not added twice
			assertArrayEquals(packet(2, 7, 0), Proc.ask(ds, port, packet(1, 7, 0, 2, 10), 5000));
			// With position 1, value 5, both positions are filled, so the server also sends,
			// unasked, an opcode 3 packet holding 10 + 5 = 15.
			assertArrayEquals(packet(2, 7, 1), Proc.ask(ds, port, packet(1, 7, 1, 2, 5), 5000));
			assertArrayEquals(packet(3, 7, 15), Proc.receive(ds, 5000));
			// wrong size, bad opcode, changed total: no answer, so the next reply is the ACKCLEAN
			Proc.sendTo(ds, port, packet(1, 7, 0, 2));
			Proc.sendTo(ds, port, packet(9, 7, 0, 2, 10));
			Proc.sendTo(ds, port, packet(1, 7, 0, 3, 10));
			// The next datagram must be the opcode 5 reply to this opcode 4 request, which proves
			// that no reply came to the three bad packets.
			assertArrayEquals(packet(5, 7), Proc.ask(ds, port, packet(4, 7), 5000));
		}
	}
}
