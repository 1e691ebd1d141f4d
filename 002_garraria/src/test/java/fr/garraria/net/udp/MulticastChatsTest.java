package fr.garraria.net.udp;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

/**
 * Two members of a group on lo: b starts once a holds the port; each sees the other's last line.
 * b ends at the end of its input.
 */
class MulticastChatsTest {
	private static void converse(String chat, int port, String bSaid, String aSaid, Object[] a, Object[] b, String... bLines) throws Exception {
		try (Proc pa = Proc.run("002_garraria", chat, a)) {
			Proc.awaitBound(port, true);
			try (Proc pb = Proc.run("002_garraria", chat, b)) {
				pb.send(bLines);
				// b hears itself once it has joined
				pb.await(bSaid);
				pa.await(bSaid);
				pa.send("hello");
				pb.await(aSaid);
				pb.end();
			}
		}
	}

	@Test
	void multicastChat() throws Exception {
		int port = Proc.freePort();
		Object[] args = { "lo", "239.252.0.2", port };
		converse("net.udp.MulticastChat", port, " > hi", " > hello", args, args, "hi");
	}

	@Test
	void multiMulticastChatShowsThePseudoAndSkipsALineTooLong() throws Exception {
		int port = Proc.freePort();
		converse("net.udp.multi.MulticastChat", port, "bob: hi", "alice: hello", new Object[] { "alice", "239.252.0.3", port, "lo" },
				new Object[] { "bob", "239.252.0.3", port, "lo" }, "x".repeat(600), "hi");
	}

	@Test
	void multicastChatTwoChannels() throws Exception {
		converse("net.udp.multi.MulticastChatTwoChannels", 7777, " > hi", " > hello", new Object[0], new Object[0], "hi");
	}

	@Test
	void multicastDiscussion() throws Exception {
		int port = Proc.freePort();
		Object[] args = { "239.252.0.4", port };
		converse("net.udp.MulticastDiscussion", port, " > hi", " > hello", args, args, "hi");
	}
}
