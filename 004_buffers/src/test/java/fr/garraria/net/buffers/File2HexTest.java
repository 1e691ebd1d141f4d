/*
 * Runs File2Hex on temporary files and compares its output exactly. A 20-byte file must come out
 * as two lines, 16 bytes and then 4, each byte as two upper-case hex digits followed by a space.
 */
package fr.garraria.net.buffers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.garraria.testkit.Proc;

class File2HexTest {
	private static String hex(Path file) throws Exception {
		try (Proc p = Proc.run("004_buffers", "net.buffers.File2Hex", file)) {
			return p.end();
		}
	}

	@Test
	void sixteenBytesALineAcrossReads(@TempDir Path dir) throws Exception {
		byte[] bytes = new byte[20];
		for (int i = 0; i < bytes.length; i++) {
			// i * 13 cast to a byte gives 00, 0D, 1A and so on; at i = 16, 208 is D0, the first
			// byte of the second line.
			bytes[i] = (byte) (i * 13);
		}
		assertEquals("00 0D 1A 27 34 41 4E 5B 68 75 82 8F 9C A9 B6 C3 \nD0 DD EA F7 \n", hex(Files.write(dir.resolve("f"), bytes)));
		// An empty file still gets one line end.
		assertEquals("\n", hex(Files.write(dir.resolve("empty"), new byte[0])));
	}
}
