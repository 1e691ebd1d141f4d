/*
 * Exercises the TCP programs, mostly as separate processes run through Proc. CharReceiver is
 * tested with ByteSender directly and through SimpleProxy and TCPProxySimple; the tests also cover
 * the LongSerie client and server, and the throttled output streams and server socket. Each server
 * gets a free port, and the test waits until it accepts connections before a client is started.
 */
package fr.garraria.net.tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class TcpJobsTest {
	/** ByteSender to port, with CharReceiver server behind it: each prints the other's line. */
	private static void byteSender(Proc server, int port) throws Exception {
		try (Proc client = Proc.run("001_garraria", "net.tcp.ByteSender", "localhost", port)) {
			assertTrue(client.end().contains("Received data : You're welcome!"), client.out());
			// Blocks until the server's output shows the greeting, so it arrived even when relayed
			// through a proxy.
			server.await("Received: Hello!");
		}
	}

	@Test
	void charReceiverAndByteSender() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("001_garraria", "net.tcp.CharReceiver", port)) {
			Proc.awaitTcp(port);
			byteSender(server, port);
		}
	}

	@Test
	void simpleProxyRelaysAndEchoesTheClientBytes() throws Exception {
		int port = Proc.freePort();
		int proxyPort = Proc.freePort();
		try (Proc proxy = Proc.run("001_garraria", "net.tcp.SimpleProxy", proxyPort, "localhost", port)) {
			Proc.awaitTcp(proxyPort);
			// nothing listens on port yet: the client is closed and the proxy goes on
			try (Socket s = new Socket("localhost", proxyPort)) {
				// Without a target the proxy must close this connection; the 5 s timeout makes
				// read fail the test rather than block if it does not.
				s.setSoTimeout(5000);
				assertEquals(-1, s.getInputStream().read());
			}
			try (Proc server = Proc.run("001_garraria", "net.tcp.CharReceiver", port)) {
				Proc.awaitTcp(port);
				byteSender(server, proxyPort);
				// SimpleProxy also prints the bytes it relays, so the client's Hello! must appear
				// in its output.
				proxy.await("Hello!");
			}
		}
	}

	@Test
	void tcpProxySimpleRelaysThenShutsDown() throws Exception {
		int port = Proc.freePort();
		int proxyPort = Proc.freePort();
		try (Proc server = Proc.run("001_garraria", "net.tcp.CharReceiver", port);
				Proc proxy = Proc.run("001_garraria", "net.tcp.TCPProxySimple", proxyPort, "localhost", port, 2)) {
			Proc.awaitTcp(port);
			Proc.awaitTcp(proxyPort);
			byteSender(server, proxyPort);
			// Shutdown on the proxy's standard input must make its process end.
			proxy.send("Shutdown").awaitEnd();
		}
	}

	@Test
	void longSerieClientPrintsTheSeries() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("001_garraria", "net.tcp.LongSerieServer", port)) {
			Proc.awaitTcp(port);
			try (Proc client = Proc.run("001_garraria", "net.tcp.LongSerieClient", "localhost", port)) {
				// Seed 42 is typed on standard input; once 43 is printed, 42 must already have
				// been printed before it.
				assertTrue(client.send("42").await("\n43\n").contains("\n42\n"));
			}
		}
	}

	@Test
	void longSerieServerGoesOnAfterNoSeedAndTakesASeedInTwoPieces() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("001_garraria", "net.tcp.LongSerieServer", port)) {
			// a connect without a seed
			Proc.awaitTcp(port);
			try (Socket s = new Socket("localhost", port)) {
				// With TCP_NODELAY and the 200 ms pause, the eight-byte seed goes as two four-byte
				// writes, so the server must gather one long from two reads. Big-endian ints 0 and
				// 7 form the long 7, which comes back first.
				s.setTcpNoDelay(true);
				s.setSoTimeout(5000);
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeInt(0);
				Thread.sleep(200);
				out.writeInt(7);
				assertEquals(7, new DataInputStream(s.getInputStream()).readLong());
			}
		}
	}

	@Test
	void longSerieClientReadsWholeLongsAndStopsAtTheEnd() throws Exception {
		// This test's own server on a system-chosen port: it reads the 8-byte seed, replies with
		// the long 5 split into two writes 200 ms apart, then closes.
		try (ServerSocket ss = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = ss.accept()) {
					s.setTcpNoDelay(true);
					s.getInputStream().readNBytes(8);
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeInt(0);
					Thread.sleep(200);
					out.writeInt(5);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			try (Proc client = Proc.run("001_garraria", "net.tcp.LongSerieClient", "localhost", ss.getLocalPort())) {
				// The split long must be reported as one 8-byte read of 5, followed by a 0-byte
				// read at end of stream, after which the client stops.
				assertTrue(client.send("5").awaitEnd().endsWith("responses...\n8 bytes read\n5\n0 bytes read\n"), client.out());
			}
		}
	}

	@Test
	void throttledOutputStreamForwardsFlushAndClose() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The buffered stream underneath holds bytes until it is flushed, so seeing "ab" proves
		// that flush reaches it.
		ThrottledOutputStream out = new ThrottledOutputStream(new BufferedOutputStream(bytes), 100);
		out.write("ab".getBytes());
		out.flush();
		assertEquals("ab", bytes.toString());
		out.write("cd".getBytes());
		// close must push "cd" through the buffer as well.
		out.close();
		assertEquals("abcd", bytes.toString());
	}

	@Test
	void throttledMainsPrintTheWholeTextAt12BytesASecond() throws Exception {
		// Both processes run at the same time, so one start time bounds the slower of the two.
		long start = System.nanoTime();
		try (Proc a = Proc.run("001_garraria", "net.tcp.ThrottledOutputStream");
				Proc b = Proc.run("001_garraria", "net.tcp.ThrottledOutputStreamWithThread")) {
			String text = "Bonjour\nLa vie est belle\nNon ?\n Si je trouve.";
			assertEquals(text, a.end());
			assertEquals(text, b.end());
			// 46 bytes at 12 a second: three refills after the first
			assertTrue(System.nanoTime() - start >= 3_000_000_000L);
		}
	}

	@Test
	void throttledServerSocketSendsAtMostBpsBytesASecond() throws Exception {
		// 24 bytes at 12 bytes a second, so receiving all of them must take at least a second.
		byte[] data = "Twenty-four bytes, sent.".getBytes();
		try (ThrottledServerSocket ss = new ThrottledServerSocket(0, 12)) {
			new Thread(() -> {
				try (Socket s = ss.accept(); OutputStream out = s.getOutputStream()) {
					out.write(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			long start = System.nanoTime();
			try (Socket client = new Socket("localhost", ss.getLocalPort())) {
				// readAllBytes returns only after the server thread closes its socket following
				// the write.
				assertArrayEquals(data, client.getInputStream().readAllBytes());
				assertTrue(System.nanoTime() - start >= 1_000_000_000L);
			}
		}
	}
}
