/*
 * Runs the bilan TCP programs as processes: Netcat against SimpleTCPCounterServer, and
 * TCPSpecialWriter against TCPSpecialReader with sentences whose lengths need one or two header
 * bytes. It also calls TCPSpecialWriter.test directly.
 */
package fr.garraria.bilan.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class BilanTcpTest {
	@Test
	void counterServerEchoesThenCountsNetcatBytes() throws Exception {
		int port = Proc.freePort();
		try (Proc server = Proc.run("002_garraria", "bilan.tcp.SimpleTCPCounterServer", port, 2)) {
			Proc.awaitTcp(port);
			try (Proc client = Proc.run("002_garraria", "bilan.tcp.Netcat", "localhost", port)) {
				// "abc\n" and "de\n" are 4 + 3 = 7 bytes, so the server counts every byte Netcat
				// sent, newlines included.
				assertEquals("abc\nde\n7 bytes received\nConnection closed on server side.\n", client.send("abc", "de").end());
			}
		}
	}

	@Test
	void readerPrintsSentencesOfOneOrTwoByteHeadersWriterRefusesTooLong() throws Exception {
		int port = Proc.freePort();
		String small = "Un été";
		String big = "x".repeat(300);
		try (Proc reader = Proc.run("002_garraria", "bilan.tcp.TCPSpecialReader", port)) {
			Proc.awaitTcp(port);
			try (Proc writer = Proc.run("002_garraria", "bilan.tcp.TCPSpecialWriter", "localhost", port)) {
				// The 32768-byte sentence is the one refused; the 300-byte one must still reach
				// the reader.
				assertTrue(writer.send(small, "y".repeat(32768), big).end().contains("Sentence too long: cannot be sent"));
			}
			reader.await(" is: " + big);
			assertTrue(reader.out().contains(" is: " + small + "\n"));
			// Of the sentences received, only the 300-byte one needs a second header byte.
			assertEquals(1, Proc.count(reader.out(), "Second byte read"));
		}
	}

	@Test
	void testPrintsTheUtf8Bytes() {
		// é is two UTF-8 bytes, 195 and 169, printed unsigned between > and <.
		assertEquals("é\n2 bytes:\n>195<>169<\n", Proc.printed(() -> TCPSpecialWriter.test(new String[] { "é" })));
	}
}
