/*
 * Checks the NIO LongSumServer through LongSumClient and through a raw socket. client() writes a
 * free port into server[0], so each array passed in holds a port slot followed by the server's
 * other arguments. It returns the client's whole output for the given operand lines.
 */
package fr.garraria.net.tcp.nio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class LongSumServerTest {
	private static String client(Object[] server, String... operands) throws Exception {
		int port = Proc.freePort();
		server[0] = port;
		try (Proc s = Proc.run("001_garraria", "net.tcp.nio.LongSumServer", server)) {
			Proc.awaitTcp(port);
			try (Proc c = Proc.run("001_garraria", "net.tcp.nio.LongSumClient", "localhost", port)) {
				return c.send(operands).end();
			}
		}
	}

	@Test
	void countAndSumPerOperand() throws Exception {
		String out = client(new Object[] { 0, 2 }, "3", "4");
		// Each reply gives the number of operands so far and their running total: 3 gives 1/3,
		// then 4 gives 2/7.
		assertTrue(out.contains("#op / total : 1/3\n") && out.contains("#op / total : 2/7\n"), out);
	}

	@Test
	void lagSplitsRepliesAndZeroEndsTheSession() throws Exception {
		// With lag and the inputs 5, 0, 7, the replies 1/5 and 2/5 show that 0 is counted as an
		// operand and adds nothing. The absence of a third reply shows the session ended before 7.
		String out = client(new Object[] { 0, 2, "lag" }, "5", "0", "7");
		assertTrue(out.contains("n=6") && out.contains("#op / total : 1/5\n") && out.contains("#op / total : 2/5\n"), out);
		assertFalse(out.contains("#op / total : 3/"), out);
	}

	@Test
	void operandsSentBackToBackGetAReplyEach() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("001_garraria", "net.tcp.nio.LongSumServer", port, 2)) {
			Proc.awaitTcp(port);
			try (Socket s = new Socket("localhost", port)) {
				s.setSoTimeout(5000);
				// Both longs go in one write, so the server must split what it reads into two
				// operands.
				new DataOutputStream(s.getOutputStream()).write(ByteBuffer.allocate(16).putLong(3).putLong(4).array());
				DataInputStream in = new DataInputStream(s.getInputStream());
				// Each reply is an int count followed by a long total: 1 and 3, then 2 and 7.
				assertArrayEquals(new long[] { 1, 3, 2, 7 }, new long[] { in.readInt(), in.readLong(), in.readInt(), in.readLong() });
			}
		}
	}
}
