package fr.garraria.net.udp.exam2122.ex1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class ServerAuthTest {
	/** An id followed by sized strings, in charset. */
	private static byte[] packet(long id, String charset, String... strings) {
		ByteBuffer bb = ByteBuffer.allocate(1024).putLong(id);
		for (String s : strings) {
			byte[] b = s.getBytes(Charset.forName(charset));
			bb.putInt(b.length).put(b);
		}
		byte[] packet = new byte[bb.position()];
		bb.flip().get(packet);
		return packet;
	}

	@Test
	void answersUsernameAndPasswordAndIgnoresBadPackets() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("011_ex1", "net.udp.exam2122.ex1.ServerAuth", port); DatagramSocket ds = new DatagramSocket()) {
			server.awaitBound(port);
			// password: the square of ("John#Doe".hashCode() % 1000)
			assertArrayEquals(packet(7, "ISO-8859-1", "jdoe", "196"), Proc.ask(ds, port, packet(7, "UTF-8", "John", "Doe"), 5000));
			Proc.sendTo(ds, port, new byte[7]);
			Proc.sendTo(ds, port, ByteBuffer.allocate(14).putLong(1).putInt(3).put((byte) 'A').array());
			Proc.sendTo(ds, port, ByteBuffer.allocate(16).putLong(1).putInt(-1).array());
			// a reply that would not fit in 1024 bytes is not sent
			Proc.sendTo(ds, port, packet(1, "UTF-8", "", "a".repeat(1008)));
			// an empty first name: the last name alone
			assertArrayEquals(packet(-2, "ISO-8859-1", "émile", "241081"), Proc.ask(ds, port, packet(-2, "UTF-8", "", "ÉMILE"), 5000));
		}
	}
}
