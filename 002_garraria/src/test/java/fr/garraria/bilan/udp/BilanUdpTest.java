/*
 * Runs the bilan UDP servers as processes on free ports. Each is checked with its own client, fed
 * the given lines on standard input, or with a raw DatagramSocket through Proc.sendTo, ask and
 * receive. The raw cases send malformed packets first, then show through the next reply that those
 * packets got no answer.
 */
package fr.garraria.bilan.udp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class BilanUdpTest {
	/** Starts client against the UDP server of the port, with the lines on its standard input. */
	private static String client(Proc server, int port, String client, String... lines) throws Exception {
		// Datagrams sent before the server binds would be lost, so the bound port is awaited
		// first.
		server.awaitBound(port);
		try (Proc c = Proc.run("002_garraria", client, "localhost", port)) {
			return c.send(lines).end();
		}
	}

	@Test
	void concatenationJoinsTheLines() throws Exception {
		int port = Proc.freePort();
		try (Proc s = Proc.run("002_garraria", "bilan.udp.ServerConcatenation", port)) {
			// The lines come back joined by commas, and the empty last line leaves no trailing
			// comma.
			assertEquals("a,b c,é\n", client(s, port, "bilan.udp.ClientConcatenation", "a", "b c", "é", ""));
		}
	}

	@Test
	void concatenationDropClientRetriesUntilAnswered() throws Exception {
		int port = Proc.freePort();
		// With -drop, ClientConcatenationDrop must still end up with a,b.
		try (Proc s = Proc.run("002_garraria", "bilan.udp.ServerConcatenation", "-drop", port)) {
			String out = client(s, port, "bilan.udp.ClientConcatenationDrop", "a", "b", "");
			assertTrue(out.contains("a,b\n"), out);
		}
	}

	@Test
	void concatenationGivesNoAnswerToABadSize() throws Exception {
		int port = Proc.freePort();
		try (Proc s = Proc.run("002_garraria", "bilan.udp.ServerConcatenation", port); DatagramSocket ds = new DatagramSocket()) {
			s.awaitBound(port);
			// These three packets are a size of -1; a size of 2 followed by one byte; and a size
			// of 1 followed by three bytes. Each one disagrees with its packet.
			Proc.sendTo(ds, port, ByteBuffer.allocate(5).putInt(-1).put((byte) 'a').array());
			Proc.sendTo(ds, port, ByteBuffer.allocate(5).putInt(2).put((byte) 'a').array());
			Proc.sendTo(ds, port, ByteBuffer.allocate(7).putInt(1).put((byte) 'a').array());
			// the next reply is the one of a well-formed packet
			assertEquals("ok", new String(Proc.ask(ds, port, ByteBuffer.allocate(6).putInt(2).put("ok".getBytes()).array(), 5000)));
		}
	}

	@Test
	void dropCharServerRemovesTheChar() throws Exception {
		int port = Proc.freePort();
		try (Proc s = Proc.run("002_garraria", "bilan.udp.DropCharServer", port, "o")) {
			// Every o is removed: "hello world" becomes "hell wrld".
			assertTrue(client(s, port, "bilan.udp.DropCharClient", "hello world").startsWith("hell wrld\n"));
		}
	}

	@Test
	void overflowCountsOneByteASenderARound() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("002_garraria", "bilan.udp.OverflowServer", port, 300)) {
			server.awaitBound(port);
			try (Proc a = Proc.run("002_garraria", "bilan.udp.OverflowClient", "localhost", port);
					Proc b = Proc.run("002_garraria", "bilan.udp.OverflowClient", "localhost", port)) {
				a.send("200").await("Perdu!");
				// a second byte from a adds nothing
				a.send("100").await("Perdu!", 2);
				// 256 is rejected with a message and adds nothing, since b's 100 then makes
				// exactly 300.
				a.send("256").await("The number must be between 0 and 255");
				// 200 from a plus 100 from b reach the 300 given to the server, so b wins.
				b.send("100").await("Gagné!");
				// a new round: both count again
				a.send("255").await("Perdu!", 3);
				// 255 + 255 passes 300, so b wins the new round as well.
				b.send("255").await("Gagné!", 2);
			}
		}
	}

	@Test
	void longSumSmartServerSumsForBothClients() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("002_garraria", "bilan.udp.ServerLongSumSmart", port)) {
			// The plain and the smart net.udp clients must each get 1225 from the same server.
			assertTrue(client(server, port, "net.udp.ClientLongSum").matches("(?s).*:1225\n.*"));
			assertTrue(client(server, port, "net.udp.ClientLongSumSmart").contains("Sum received : 1225\n"));
		}
	}

	@Test
	void longSumSmartAcksDuplicatesWithoutAddingThem() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("002_garraria", "bilan.udp.ServerLongSumSmart", port); DatagramSocket ds = new DatagramSocket()) {
			server.awaitBound(port);
			// A request here is the int 2, the int position and the long value; the ack is the
			// position as four bytes.
			byte[] first = ByteBuffer.allocate(16).putInt(2).putInt(0).putLong(5).array();
			assertArrayEquals(new byte[4], Proc.ask(ds, port, first, 5000));
			// Resending position 0 is acked again, but its 5 is not added twice: the total below
			// is 12.
			assertArrayEquals(new byte[4], Proc.ask(ds, port, first, 5000));
			// An 8-byte packet is too short for a request and gets no reply.
			Proc.sendTo(ds, port, new byte[8]);
			assertArrayEquals(new byte[] { 0, 0, 0, 1 }, Proc.ask(ds, port, ByteBuffer.allocate(16).putInt(2).putInt(1).putLong(7).array(), 5000));
			// Once both positions are in, the total 5 + 7 = 12 arrives as a separate eight-byte
			// datagram.
			assertArrayEquals(ByteBuffer.allocate(8).putLong(12).array(), Proc.receive(ds, 5000));
		}
	}
}
