/*
 * Runs the 002 TCP programs as child processes on free ports and checks what they print or answer.
 * sums drives ServerLongSum and ClientLongSum with three batches on one connection. upperCase
 * pairs a TCPUpperCaseServer, from either part, with 002's client. Each test waits with
 * Proc.awaitTcp until the server accepts before it starts a client, because a client started too
 * early would find nothing listening.
 */
package fr.garraria.net.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Socket;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class TcpTest {
	/** The sums the client prints for batches 1 2, 3 4 and 5 6 on one connection. */
	private static List<String> sums(Object... server) throws Exception {
		int port = Proc.freePort();
		// The caller's last argument only reserves a slot; it is overwritten with the free port so
		// that the server listens where the client then connects.
		server[server.length - 1] = port;
		try (Proc s = Proc.run("002_garraria", "net.tcp.ServerLongSum", server)) {
			Proc.awaitTcp(port);
			try (Proc c = Proc.run("002_garraria", "net.tcp.ClientLongSum", "localhost", port)) {
				// The three batches should give the sums 3, 7 and 11, in that order.
				String out = c.send("1 2 0", "3 4 0", "5 6 0").end();
				// Keeps, in output order, the text after each "Server replied : ", so a missing
				// reply shortens the list.
				return Pattern.compile("Server replied : (.*)").matcher(out).results().map(r -> r.group(1)).toList();
			}
		}
	}

	@Test
	void serverLongSumAnswersEachBatch() throws Exception {
		assertEquals(List.of("3", "7", "11"), sums(0));
	}

	@Test
	void buggyServerLongSumAnswersRightSumsOrNone() throws Exception {
		List<String> sums = sums("-bug", 0);
		// The -bug server may stop answering, but any sums it gives must be the first right ones;
		// two replies, for example, must be exactly 3 and 7.
		assertEquals(List.of("3", "7", "11").subList(0, sums.size()), sums);
	}

	@Test
	void tcpProxyNaifRelaysThenKill() throws Exception {
		int port = Proc.freePort();
		int proxyPort = Proc.freePort();
		try (Proc server = Proc.run("002_garraria", "bilan.tcp.SimpleTCPCounterServer", port, 2);
				Proc proxy = Proc.run("002_garraria", "net.tcp.TCPProxyNaif", 2, proxyPort, "localhost", port)) {
			Proc.awaitTcp(port);
			Proc.awaitTcp(proxyPort);
			try (Socket s = new Socket("localhost", proxyPort)) {
				s.getOutputStream().write("abc".getBytes());
				// Half-closing the output lets the counter server see the end of the data, and
				// readAllBytes then returns once the relay closes its side.
				s.shutdownOutput();
				// The relayed reply is the echoed "abc" followed by the server's count of the 3
				// bytes it received.
				assertEquals("abc3 bytes received", new String(s.getInputStream().readAllBytes()));
			}
			// The proxy stops on "kill" from its standard input; awaitEnd fails if it is still
			// running after WAIT_MS.
			proxy.send("kill").awaitEnd();
		}
	}

	@Test
	void tcpClientByLineTalksWithALineServer() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("002_garraria", "net.tcp.TCPUpperCaseServer", 2, port, "UTF-8")) {
			Proc.awaitTcp(port);
			try (Proc c = Proc.run("002_garraria", "net.tcp.TCPClientByLine", "localhost", port, "UTF-8")) {
				c.send("hello").await("HELLO");
				// Closing the client's input makes it end, and the whole output, blank lines
				// included, must match.
				assertEquals("HELLO\n\nBYE.\n\n", c.send("bye.").end());
			}
		}
	}

	/** TCPUpperCaseServer of part, with 002's TCPUpperCaseClient; stop ends the server. */
	private static void upperCase(String part, String stop) throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run(part, "net.tcp.TCPUpperCaseServer", 2, port, "UTF-8")) {
			Proc.awaitTcp(port);
			try (Proc c = Proc.run("002_garraria", "net.tcp.TCPUpperCaseClient", "localhost", port, "UTF-8")) {
				assertEquals("HELLO\nBYE.\nConnection closed on server side.\n", c.send("hello", "bye.").end());
			}
			// The two parts stop their server on different words: "kill" for 002 and "stop" for
			// 001.
			server.send(stop).awaitEnd();
		}
	}

	@Test
	void upperCaseServerAndClient() throws Exception {
		upperCase("002_garraria", "kill");
	}

	@Test
	void upperCaseServerOf001AndClient() throws Exception {
		upperCase("001_garraria", "stop");
	}
}
