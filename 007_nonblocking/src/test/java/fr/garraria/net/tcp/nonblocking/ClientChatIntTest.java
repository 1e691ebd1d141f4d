/*
 * Runs the 007 non-blocking ClientChatInt against 002's counter server on a free port. Each
 * integer typed must be printed back as received.
 */
package fr.garraria.net.tcp.nonblocking;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class ClientChatIntTest {
	@Test
	void receivesTheIntegersEchoedByTheCounterServer() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("002_garraria", "bilan.tcp.SimpleTCPCounterServer", port, 4)) {
			Proc.awaitTcp(port);
			try (Proc client = Proc.run("007_nonblocking", "net.tcp.nonblocking.ClientChatInt", "localhost", port)) {
				// Waiting for the last value, -300, first; after that the earlier 5 must already
				// be in the output.
				client.send("5", "-300").await("Received : -300\n");
				assertTrue(client.out().contains("Received : 5\n"));
			}
		}
	}
}
