package fr.garraria.net.inet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class AboutInetAddressTest {
	@Test
	void printsTheLocalAddressAndTheNamesAddresses() throws Exception {
		try (Proc p = Proc.run("002_garraria", "net.inet.AboutInetAddress", "127.0.0.1")) {
			String out = p.end();
			assertTrue(out.startsWith("My own \"local\" address is : ") && out.endsWith("\n/127.0.0.1\n"), out);
		}
	}

	@Test
	void classesAtTheirEdges() throws Exception {
		// Two addresses per class, one at each end: A up to 127, B 128 to 191, C 192 to 223, D 224
		// to 239, E from 240.
		String[] edges = { "0.0.0.0", "127.255.0.1", "128.0.0.0", "191.0.0.1", "192.0.0.0", "223.1.1.1", "224.0.0.1",
				"239.0.0.0", "240.0.0.0", "255.255.255.255" };
		StringBuilder classes = new StringBuilder();
		for (String a : edges) {
			classes.append(AboutInetAddress.classAddressOf(InetAddress.getByName(a)));
		}
		assertEquals("AABBCCDDEE", classes.toString());
		// An IPv6 address has no class and is refused.
		assertThrows(IllegalArgumentException.class, () -> AboutInetAddress.classAddressOf(InetAddress.getByName("::2")));
	}

	@Test
	void squareBrackets() throws Exception {
		InetAddress v4 = InetAddress.getByName("192.168.0.255");
		InetAddress v6 = InetAddress.getByName("2001:db8::1");
		assertEquals("[192][168][0][255]", Proc.printed(() -> AboutInetAddress.printSquareBrackets(v4)));
		assertEquals("[192][168][0][255]", Proc.printed(() -> AboutInetAddress.printSquareBracketsBis(v4)));
		// Each of the 16 bytes is printed in hex without padding: 20, 1, d, b8, eleven zeros, then
		// 1.
		assertEquals("[20][1][d][b8]" + "[0]".repeat(11) + "[1]", Proc.printed(() -> AboutInetAddress.printSquareBrackets(v6)));
		// The Bis form prints the eight 16-bit groups: 2001, db8, five zero groups, then 1.
		assertEquals("[2001][db8]" + "[0]".repeat(5) + "[1]", Proc.printed(() -> AboutInetAddress.printSquareBracketsBis(v6)));
	}
}
