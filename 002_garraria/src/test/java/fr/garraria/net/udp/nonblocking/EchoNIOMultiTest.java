/*
 * Finds three consecutive free UDP ports, starts the non-blocking multi-port echo server on that
 * range and runs the client against it. Each line the client sends must come back once from every
 * port.
 */
package fr.garraria.net.udp.nonblocking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.DatagramSocket;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class EchoNIOMultiTest {
	@Test
	void everyPortEchoesEachLine() throws Exception {
		int min = 0;
		// A free port from Proc.freePort says nothing about the next two, so the loop binds all
		// three and picks a new start until none of them is taken.
		for (boolean free = false; !free;) {
			min = Proc.freePort();
			try (DatagramSocket a = new DatagramSocket(min); DatagramSocket b = new DatagramSocket(min + 1);
					DatagramSocket c = new DatagramSocket(min + 2)) {
				free = true;
			} catch (IOException e) {
				// try other ports
			}
		}
		// The two bounds are inclusive, so three ports are used; waiting on the last one assumes
		// the server binds them in order.
		try (Proc server = Proc.run("002_garraria", "net.udp.nonblocking.ServerEchoNIOMultiPort", min, min + 2)) {
			server.awaitBound(min + 2);
			try (Proc client = Proc.run("002_garraria", "net.udp.nonblocking.ClientEchoNIOMulti", "localhost", min, min + 2)) {
				String out = client.send("hello", "world").end();
				for (int port = min; port <= min + 2; port++) {
					// Exactly one echo per port and per line: a missing or duplicated echo on any
					// port fails.
					assertEquals(1, Proc.count(out, ":" + port + " : hello"), out);
					assertEquals(1, Proc.count(out, ":" + port + " : world"), out);
				}
			}
		}
	}
}
