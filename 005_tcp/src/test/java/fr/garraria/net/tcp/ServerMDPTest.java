/*
 * Speaks ServerMDP's binary protocol over one socket. A frame is an opcode byte, a long id, then
 * one or more UTF-8 strings, each preceded by its int length. The reply is a status byte followed
 * by the same id. The tests cover authentication and login frames against 005_tcp/passwords, a
 * client cut off in the middle of a frame, and a badly formed password file.
 */
package fr.garraria.net.tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.garraria.testkit.Proc;

class ServerMDPTest {
	@Test
	void answersAuthAndLoginFramesOnOneConnection() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("005_tcp", "net.tcp.ServerMDP", port, Proc.ROOT.resolve("005_tcp/passwords"))) {
			Proc.awaitTcp(port);
			try (Socket s = new Socket("localhost", port)) {
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				DataInputStream in = new DataInputStream(s.getInputStream());
				// Each row is an opcode and an id; opcode 1 frames carry a login and a password,
				// opcode 2 frames a login only.
				long[][] frames = { { 1, 10 }, { 1, 11 }, { 1, 12 }, { 2, 13 }, { 2, 14 } };
				String[][] fields = { { "alice", "wonderland" }, { "alice", "wonder" }, { "bob", "pa$$word" },
						{ "bob" }, { "carol" } };
				// The expected status for each frame, in order; for example, alice with "wonder"
				// must get 0.
				int[] status = { 1, 0, 1, 1, 0 };
				for (int i = 0; i < frames.length; i++) {
					out.writeByte((int) frames[i][0]);
					out.writeLong(frames[i][1]);
					for (String f : fields[i]) {
						byte[] b = f.getBytes(StandardCharsets.UTF_8);
						out.writeInt(b.length);
						out.write(b);
					}
					// The reply is read after each frame, so the frames stay in step; the status
					// is compared with the id together.
					assertArrayEquals(new long[] { status[i], frames[i][1] }, new long[] { in.readByte(), in.readLong() });
				}
			}
		}
	}

	@Test
	void aClientCutInAFrameLeavesNothingToTheNext() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("005_tcp", "net.tcp.ServerMDP", port, Proc.ROOT.resolve("005_tcp/passwords"))) {
			Proc.awaitTcp(port);
			try (Socket s = new Socket("localhost", port)) {
				// Four bytes of an opcode 2 frame, and then the socket is closed, cutting the
				// frame short.
				s.getOutputStream().write(new byte[] { 2, 0, 0, 0 });
			}
			// A new connection must be parsed from its own first byte, with nothing left from the
			// cut frame; alice must then get status 1 for id 20.
			try (Socket s = new Socket("localhost", port)) {
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeByte(2);
				out.writeLong(20);
				out.writeInt(5);
				out.writeBytes("alice");
				DataInputStream in = new DataInputStream(s.getInputStream());
				assertArrayEquals(new long[] { 1, 20 }, new long[] { in.readByte(), in.readLong() });
			}
		}
	}

	@Test
	void stopsOnABadlyFormedFile(@TempDir Path dir) throws Exception {
		// The second line has no $ separator, which must make the server print the message once
		// and stop.
		Path file = Files.writeString(dir.resolve("passwords"), "alice$wonderland\nnodollar\n");
		try (Proc server = Proc.run("005_tcp", "net.tcp.ServerMDP", Proc.freePort(), file)) {
			assertEquals(1, Proc.count(server.end(), "Badly formed file : " + file));
		}
	}
}
