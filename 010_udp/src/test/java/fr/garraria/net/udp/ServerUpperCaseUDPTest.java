/*
 * Starts 010's ServerUpperCaseUDP in a given charset on a free port and runs other parts' clients
 * against it. client finds the 0 among the arguments and puts the port there. The tests cover a
 * client that stops at a dot line, clients whose charset differs from the server's, and arguments
 * that the server refuses.
 */
package fr.garraria.net.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.garraria.testkit.Proc;

class ServerUpperCaseUDPTest {
	/** Runs the command of part against the server, the 0 among its arguments standing for the port. */
	private static String client(String charset, String part, String cls, String input, Object... args) throws Exception {
		int port = Proc.freePort();
		// indexOf(0) compares with a boxed Integer 0, so it matches only an Integer argument, and
		// only the first one; for example, "localhost", 0, "UTF-8" becomes "localhost", port,
		// "UTF-8".
		args[List.of(args).indexOf(0)] = port;
		try (Proc server = Proc.run("010_udp", "net.udp.ServerUpperCaseUDP", port, charset)) {
			server.awaitBound(port);
			try (Proc c = Proc.run(part, "net.udp." + cls, args)) {
				return c.send(input).end();
			}
		}
	}

	@Test
	void clientUpperCaseUDPUntilADot() throws Exception {
		// The line with the dot ends the input, so "not sent" must never reach the server.
		String out = client("UTF-8", "002_garraria", "ClientUpperCaseUDP", "hello été\n.\nnot sent", "localhost", 0, "UTF-8");
		// the listener may end without a word when its interrupt comes between two receives
		assertEquals("HELLO ÉTÉ\n", out.split("Listener")[0]);
	}

	@Test
	void clientBetterUpperCaseUDPAgainstTheIsoServer() throws Exception {
		String out = client("ISO-8859-1", "002_garraria", "ClientBetterUpperCaseUDP", "hello", "localhost", 0, "UTF-8");
		// Its output must end by naming the UTF-8 charset it uses, followed by the HELLO reply.
		assertTrue(out.endsWith("\tCharset : UTF-8\nHELLO\n"), out);
	}

	@Test
	void clientIdUpperCaseUDPBurstAgainstTheIsoServer(@TempDir Path dir) throws Exception {
		Path in = Files.write(dir.resolve("in"), List.of("first line", "second", "é"));
		Path out = dir.resolve("out");
		// Arguments in order: input file, output file, 100, host and port, the 0 taking the port.
		client("ISO-8859-1", "009_udp", "ClientIdUpperCaseUDPBurst", "", in, out, 100, "localhost", 0);
		// The plain lines come back upper-cased, but the é line is expected back exactly as it was
		// sent.
		assertEquals(List.of("FIRST LINE", "SECOND", "é"), Files.readAllLines(out));
	}

	@Test
	void refusesABadPortOrCharset() throws Exception {
		// 70000 is above 65535, and the second server gets a charset name that is not supported;
		// each must print its message and end.
		try (Proc a = Proc.run("010_udp", "net.udp.ServerUpperCaseUDP", 70000, "UTF-8");
				Proc b = Proc.run("010_udp", "net.udp.ServerUpperCaseUDP", Proc.freePort(), "no-such-charset")) {
			assertEquals("The port number must be between 1024 and 65535\n", a.end());
			assertTrue(b.end().startsWith("Charset no-such-charset"));
		}
	}
}
