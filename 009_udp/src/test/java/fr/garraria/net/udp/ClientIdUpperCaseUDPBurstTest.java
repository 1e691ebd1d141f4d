/*
 * Sends the lines of a file through 009's ClientIdUpperCaseUDPBurst to 003's UDPUpperCaseServer,
 * which drops half of what it gets. The client's output file must hold every line upper-cased and
 * in its original order, and an empty input must give an empty output file.
 */
package fr.garraria.net.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.garraria.testkit.Proc;

class ClientIdUpperCaseUDPBurstTest {
	/** The out file of the client on these lines, against 003's UDPUpperCaseServer dropping half. */
	private static List<String> burst(Path dir, List<String> lines) throws Exception {
		int port = Proc.freePort();
		Path in = Files.write(dir.resolve("in"), lines);
		Path out = dir.resolve("out");
		// The 0.5 fiability makes the server drop datagrams, so a line comes back only if the
		// client resends it.
		try (Proc s = Proc.run("003_net", "net.udp.UDPUpperCaseServer", port, "ISO-8859-1", 0.5)) {
			s.awaitBound(port);
			// Arguments in order: input file, output file, 50, host and port.
			try (Proc c = Proc.run("009_udp", "net.udp.ClientIdUpperCaseUDPBurst", in, out, 50, "localhost", port)) {
				c.end();
			}
		}
		// The output file is read only after the client has ended and both processes are closed.
		return Files.readAllLines(out);
	}

	@Test
	void everyLineComesBackInOrderDespiteDrops(@TempDir Path dir) throws Exception {
		List<String> lines = IntStream.range(0, 96).mapToObj(i -> "line " + i).toList();
		assertEquals(lines.stream().map(String::toUpperCase).toList(), burst(dir, lines));
	}

	@Test
	void anEmptyFileGivesAnEmptyOne(@TempDir Path dir) throws Exception {
		assertEquals(List.of(), burst(dir, List.of()));
	}
}
