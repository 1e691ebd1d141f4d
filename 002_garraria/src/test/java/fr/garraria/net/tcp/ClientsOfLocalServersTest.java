/*
 * Each test starts serve() in this process on a system-chosen port. It then runs TCPClientByLine
 * as a process, or calls ClientEOS directly, and compares the result with the server's fixed
 * reply.
 */
package fr.garraria.net.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

/**
 * TCPClientByLine and ClientEOS against a server of the test that reads the request until end of
 * stream or not at all, sends its reply and closes.
 */
class ClientsOfLocalServersTest {
	/**
	 * Serves one connection after another until accept or a stream throws, as when the test closes
	 * the ServerSocket. The thread is a daemon, so it cannot keep the JVM alive.
	 */
	private static ServerSocket serve(String reply, boolean readFirst) throws IOException {
		ServerSocket ss = new ServerSocket(0);
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = ss.accept()) {
					if (readFirst) {
						s.getInputStream().readAllBytes();
					}
					s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
					// shutdownOutput ends the reply while the socket can still read, so the client
					// sees end of stream. The next readAllBytes waits for the client to close
					// first.
					s.shutdownOutput();
					s.getInputStream().readAllBytes();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return ss;
	}

	@Test
	void tcpClientByLinePrintsOneReplyLinePerInputLine() throws Exception {
		try (ServerSocket ss = serve("FIRST line\nsecond\n", false);
				Proc client = Proc.run("002_garraria", "net.tcp.TCPClientByLine", "localhost", ss.getLocalPort(), "UTF-8")) {
			String out = client.send("a", "b").end();
			// Empty lines are filtered out, leaving the two reply lines for the two input lines.
			assertEquals(List.of("FIRST line", "second"), out.lines().filter(l -> !l.isEmpty()).toList());
		}
	}

	@Test
	void tcpClientByLineHandsEveryLineOfALongReplyAndALineLongerThanItsBufferInPieces() throws Exception {
		try (ServerSocket ss = serve("x".repeat(3000) + "\n" + "y".repeat(4100) + "\nend\n", false);
				Proc client = Proc.run("002_garraria", "net.tcp.TCPClientByLine", "localhost", ss.getLocalPort(), "UTF-8")) {
			String out = client.send("a", "b", "c", "d").end();
			// each line as its first char and its length
			assertEquals(List.of("x3000", "y4096", "y4", "e3"), out.lines().filter(l -> !l.isEmpty()).map(l -> l.charAt(0) + "" + l.length()).toList());
		}
	}

	@Test
	void clientEOSCutsAtTheBufferOrReadsAll() throws Exception {
		String body = "0123456789".repeat(300);
		// The server reads the request to end of stream before replying, so ClientEOS must end its
		// output after the request to get an answer.
		try (ServerSocket ss = serve(body, true)) {
			InetSocketAddress address = new InetSocketAddress("localhost", ss.getLocalPort());
			// getFixed keeps no more than its 1024-byte buffer; getUnbounded reads until the
			// server closes, all 3000 bytes.
			assertEquals(body.substring(0, 1024), ClientEOS.getFixed("GET / HTTP/1.1\r\n\r\n", address, 1024));
			assertEquals(body, ClientEOS.getUnbounded("GET / HTTP/1.1\r\n\r\n", address));
		}
	}
}
