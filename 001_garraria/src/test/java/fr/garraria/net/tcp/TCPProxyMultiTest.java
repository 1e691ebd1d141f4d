/*
 * Drives TCPProxyMulti end to end, with a CharReceiver server and the proxy each in its own
 * process. through() opens a raw connection to the proxy, writes a header that names the target,
 * and relays a greeting once the proxy answers 0. The test tries a host name, an IPv4 address and,
 * where the loopback interface has one, an IPv6 address. It then checks the proxy's byte counts
 * and that an unknown header kind is refused.
 */
package fr.garraria.net.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class TCPProxyMultiTest {
	/** Sends the header and, once accepted, Hello! to CharReceiver; returns what comes back. */
	private static String through(int proxyPort, int kind, byte[] target, int port) throws Exception {
		// Room for the kind byte, a length byte, the address and the four-byte port. Only the
		// first position bytes are sent, so kinds 4 and 6 leave the length slot out: kind 4 sends
		// 1+4+4 = 9 of the 10 bytes allocated.
		ByteBuffer header = ByteBuffer.allocate(2 + target.length + 4).put((byte) kind);
		// Only a host name (kind 0) carries its length; the address kinds have a fixed size.
		if (kind == 0) {
			header.put((byte) target.length);
		}
		header.put(target).putInt(port);
		try (Socket s = new Socket("localhost", proxyPort)) {
			s.getOutputStream().write(Arrays.copyOf(header.array(), header.position()));
			InputStream in = s.getInputStream();
			// The proxy's first byte is its verdict: 0 means the target was reached. Any other
			// value is returned with the next read, which is -1 once the proxy has closed.
			int answer = in.read();
			if (answer != 0) {
				return answer + " then " + in.read();
			}
			s.getOutputStream().write("Hello!\n".getBytes());
			return new String(in.readAllBytes());
		}
	}

	@Test
	void relaysToTheTargetEachHeaderNames() throws Exception {
		int port = Proc.freePort();
		int proxyPort = Proc.freePort();
		try (Proc server = Proc.run("001_garraria", "net.tcp.CharReceiver", port);
				Proc proxy = Proc.run("001_garraria", "net.tcp.TCPProxyMulti", proxyPort, 2)) {
			Proc.awaitTcp(port);
			Proc.awaitTcp(proxyPort);
			assertEquals("You're welcome!\n", through(proxyPort, 0, "localhost".getBytes(), port));
			assertEquals("You're welcome!\n", through(proxyPort, 4, new byte[] { 127, 0, 0, 1 }, port));
			// IPv6 is tried only when the interface named lo has an IPv6 address.
			if (NetworkInterface.getByName("lo").inetAddresses().anyMatch(a -> a instanceof Inet6Address)) {
				assertEquals("You're welcome!\n", through(proxyPort, 6, InetAddress.getByName("::1").getAddress(), port));
			}
			// 7 and 16 are the byte lengths of one "Hello!\n" and one "You're welcome!\n".
			assertTrue(proxy.send("Stats").await(" bytes written").contains("with 7 bytes read and 16 bytes written"));
			// a bad first byte: 1, then the proxy closes
			assertEquals("1 then -1", through(proxyPort, 9, new byte[0], port));
			proxy.send("Shutdown").awaitEnd();
		}
	}
}
