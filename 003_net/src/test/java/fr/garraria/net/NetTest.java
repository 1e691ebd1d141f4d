/*
 * Runs the 003 programs about interfaces, addresses and UDP, mostly by running a class to its end
 * and checking its output. The upper-case server is also checked with 001's client, and 002's echo
 * server with 003's echo client.
 */
package fr.garraria.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class NetTest {
	/**
	 * Runs a 003 class until it ends and returns all it printed, standard error included.
	 */
	private static String run(String cls, Object... args) throws Exception {
		try (Proc p = Proc.run("003_net", cls, args)) {
			return p.end();
		}
	}

	@Test
	void myNetworkInterfacesNamesTheOneHoldingTheAddress() throws Exception {
		String out = run("net.inet.MyNetworkInterfaces", "127.0.0.1");
		assertTrue(out.contains("Network interface: name:lo") && out.endsWith("/127.0.0.1 is bound to interface lo\n"), out);
		assertTrue(run("net.inet.MyNetworkInterfaces", "203.0.113.9").endsWith("/203.0.113.9 is not bound to any interface\n"));
	}

	@Test
	void aboutInetAddressPrintsTheLocalAddress() throws Exception {
		assertTrue(run("net.inet.AboutInetAddress", "localhost").matches("My own \"local\" address is : .*/.*\n"));
	}

	@Test
	void udpTestBinds50734() throws Exception {
		// The UDPTest class binds the fixed port 50734, and its printed local address must end
		// with it.
		assertTrue(run("net.udp.UDPTest").matches("/.*:50734\n"));
	}

	@Test
	void upperCaseServerAndEncodedClient() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("003_net", "net.udp.UDPUpperCaseServer", port, "UTF-8")) {
			server.awaitBound(port);
			// The accented é coming back as É in UTF-8 shows that both sides encode and decode
			// with the charset they are given.
			try (Proc client = Proc.run("001_garraria", "net.udp.EncodedUDPClient", "localhost", port, "UTF-8")) {
				assertEquals("HELLO ÉTÉ\nAGAIN\n", client.send("hello été", "again").end());
			}
		}
	}

	@Test
	void upperCaseServerRefusesAFiabilityOutOfRange() throws Exception {
		// The fiability must lie in [0.0, 1.0): 1.0 is refused as the open bound and -0.1 as a
		// negative value.
		assertTrue(run("net.udp.UDPUpperCaseServer", Proc.freePort(), "UTF-8", "1.0").contains("<fiability> is in [0.0 .. 1.0["));
		assertTrue(run("net.udp.UDPUpperCaseServer", Proc.freePort(), "UTF-8", "-0.1").contains("<fiability> is in [0.0 .. 1.0["));
	}

	@Test
	void echoClientAndEchoServerOf002() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("002_garraria", "net.udp.EchoUDPServer", port)) {
			server.awaitBound(port);
			assertTrue(run("net.udp.EchoUDPClient", "localhost", port, "hello").endsWith("containing:\nhello\n"));
		}
	}
}
