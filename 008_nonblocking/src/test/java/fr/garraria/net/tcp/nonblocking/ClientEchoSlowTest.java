/*
 * Runs the 008 ClientEchoSlow against 002's counter server and waits, at most WAIT_MS, for five
 * echoed ones in its output.
 */
package fr.garraria.net.tcp.nonblocking;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class ClientEchoSlowTest {
	@Test
	void printsTheEchoedOnesSlowly() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("002_garraria", "bilan.tcp.SimpleTCPCounterServer", port, 4)) {
			Proc.awaitTcp(port);
			try (Proc client = Proc.run("008_nonblocking", "net.tcp.nonblocking.ClientEchoSlow", "localhost", port)) {
				client.await("1 1 1 1 1 ");
			}
		}
	}
}
