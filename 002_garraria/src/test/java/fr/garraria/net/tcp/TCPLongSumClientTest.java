/*
 * Starts the one-class TCP server from stubs/, which adds the big-endian longs it reads until the
 * client half-closes its output and then answers their sum as one long. It then runs the 002
 * TCPLongSumClient against that server and checks the sum the client prints.
 */
package fr.garraria.net.tcp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class TCPLongSumClientTest {
	@Test
	void receivesTheSumFromTheStandIn() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.java(Proc.ROOT.resolve("stubs/TCPLongSumServer.java"), port)) {
			Proc.awaitTcp(port);
			try (Proc client = Proc.run("002_garraria", "net.tcp.TCPLongSumClient", "localhost", port)) {
				// The values sent add up to 1 + 2 - 10 + 0 = -7, so the printed line must carry
				// -7.
				String out = client.send("1 2", "-10", "0").end();
				assertTrue(out.contains("Received -7"), out);
			}
		}
	}
}
