/*
 * Sends ServerPokemon a request made of an int size followed by a UTF-8 name. The reply must be
 * the zero-ended name, then zero-ended keys from the listed set, each followed by an int value
 * from 0 to 20. A request whose size does not match its name gets no answer.
 */
package fr.garraria.net.udp.exam2223.ex1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class ServerPokemonTest {
	private static byte[] request(int size, String name) {
		byte[] b = name.getBytes(StandardCharsets.UTF_8);
		// An int size followed by the name's UTF-8 bytes, with no terminator.
		return ByteBuffer.allocate(4 + b.length).putInt(size).put(b).array();
	}

	/** Reads a string ended by a 0 byte. */
	private static String string(ByteBuffer bb) {
		int start = bb.position();
		// Reads up to and including the 0 byte, so the buffer ends up just after the terminator.
		while (bb.get() != 0) {
		}
		// The length leaves out the 0 byte; bb.array() assumes a wrapped array with offset 0.
		return new String(bb.array(), start, bb.position() - start - 1, StandardCharsets.UTF_8);
	}

	@Test
	void answersTheNameThenItsCharacteristics() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("012_ex1", "net.udp.exam2223.ex1.ServerPokemon", port); DatagramSocket ds = new DatagramSocket()) {
			server.awaitBound(port);
			// "Pikachu€" is 7 one-byte characters plus the 3-byte €, so its 10 bytes match the
			// size 10.
			byte[] reply = Proc.ask(ds, port, request(10, "Pikachu€"), 5000);
			ByteBuffer bb = ByteBuffer.wrap(reply);
			assertEquals("Pikachu€", string(bb));
			List<String> keys = List.of("Sp€€d", "Str€ngth", "Charm", "Mon$y", "Stealth", "Heroism", "Gluttony", "Loneliness");
			// Reads key and value pairs until the reply ends, so the reply must end exactly after
			// a value.
			do {
				assertTrue(keys.contains(string(bb)));
				int value = bb.getInt();
				assertTrue(value >= 0 && value <= 20);
			} while (bb.hasRemaining());
			// a size that does not match gets no answer: the next reply is Pikachu€'s again, not Mew's
			Proc.sendTo(ds, port, request(7, "Mew"));
			// "Mew" is 3 bytes, not 7, so no reply comes; the next datagram must be Pikachu€'s
			// reply again, identical to the first.
			assertArrayEquals(reply, Proc.ask(ds, port, request(10, "Pikachu€"), 5000));
		}
	}
}
