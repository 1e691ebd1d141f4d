/*
 * Speaks ServerConcatenation's protocol: a request is an int count followed by that many
 * int-length-prefixed UTF-8 strings. The reply is one int-length-prefixed UTF-8 string, the
 * request strings joined by commas. It also checks that a negative length closes the connection
 * and that a port below 1024 is refused.
 */
package fr.garraria.net.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class ServerConcatenationTest {
	@Test
	void joinsTheStringsOfEachRequestOnOneConnection() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("006_tcp", "net.tcp.ServerConcatenation", port)) {
			Proc.awaitTcp(port);
			try (Socket s = new Socket("localhost", port)) {
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				DataInputStream in = new DataInputStream(s.getInputStream());
				// The second request holds an empty string and must give "x,,yz"; "été" checks
				// multi-byte UTF-8.
				for (String[] request : new String[][] { { "ab", "été" }, { "x", "", "yz" } }) {
					out.writeInt(request.length);
					for (String part : request) {
						byte[] b = part.getBytes(StandardCharsets.UTF_8);
						out.writeInt(b.length);
						out.write(b);
					}
					// The reply length is in bytes, so readFully reads the exact UTF-8 length, not
					// a character count.
					byte[] reply = new byte[in.readInt()];
					in.readFully(reply);
					assertEquals(String.join(",", request), new String(reply, StandardCharsets.UTF_8));
				}
			}
		}
	}

	@Test
	void closesTheConnectionOnANegativeLength() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("006_tcp", "net.tcp.ServerConcatenation", port)) {
			Proc.awaitTcp(port);
			try (Socket s = new Socket("localhost", port)) {
				// Without the timeout, a server that kept the socket open would block the read
				// below forever.
				s.setSoTimeout(5000);
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeInt(2);
				// A count of 2 and then a first length of -1: the server must drop the connection.
				out.writeInt(-1);
				// read returning -1 is end of stream, meaning the server closed its side.
				assertEquals(-1, s.getInputStream().read());
			}
		}
	}

	@Test
	void refusesAPortOutOfRange() throws Exception {
		// 80 is below the allowed range of 1024 to 65535.
		try (Proc server = Proc.run("006_tcp", "net.tcp.ServerConcatenation", 80)) {
			assertTrue(server.end().contains("The port number must be between 1024 and 65535"));
		}
	}
}
