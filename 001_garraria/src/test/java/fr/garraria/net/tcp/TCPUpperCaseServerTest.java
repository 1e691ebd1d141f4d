/*
 * Runs TCPUpperCaseServer with 2, a free port and UTF-8, then connects two clients. Lines must
 * come back upper-cased, and a line "bye." is echoed before that client's connection ends. Typing
 * stop on the server's standard input must then close the other client.
 */
package fr.garraria.net.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class TCPUpperCaseServerTest {
	@Test
	void endSignLineComesBackThenStopClosesTheClients() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("001_garraria", "net.tcp.TCPUpperCaseServer", 2, port, "UTF-8")) {
			Proc.awaitTcp(port);
			Socket first = new Socket("localhost", port);
			Socket second = new Socket("localhost", port);
			BufferedReader in = new BufferedReader(new InputStreamReader(first.getInputStream()));
			first.getOutputStream().write("abc\nbye.\n".getBytes());
			assertEquals("ABC", in.readLine());
			assertEquals("BYE.", in.readLine());
			// The server has closed the first connection after echoing BYE.; the second is still
			// open until stop.
			assertNull(in.readLine());
			BufferedReader in2 = new BufferedReader(new InputStreamReader(second.getInputStream()));
			second.getOutputStream().write("hi\n".getBytes());
			assertEquals("HI", in2.readLine());
			server.send("stop");
			assertNull(in2.readLine());
		}
	}
}
