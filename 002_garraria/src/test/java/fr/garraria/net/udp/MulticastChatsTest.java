package fr.garraria.net.udp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

/**
 * Two members of a group on lo; each sees the other's last line. b ends at the end of its input.
 */
class MulticastChatsTest {
	private static void converse(String chat, String bSaid, String aSaid, Object[] a, Object[] b, String... bLines) throws Exception {
		try (Proc pa = Proc.run("002_garraria", chat, a); Proc pb = Proc.run("002_garraria", chat, b)) {
			pb.send(bLines);
			// a member hears the group once it has joined it, its own lines included: b says hi
			// again until both have heard it
			for (long end = System.currentTimeMillis() + Proc.WAIT_MS; !pa.out().contains(bSaid) || !pb.out().contains(bSaid);) {
				assertTrue(System.currentTimeMillis() < end, "no " + bSaid + " in:\n" + pa.out() + "\nand:\n" + pb.out());
				Thread.sleep(200);
				pb.send("hi");
			}
			pa.send("hello");
			pb.await(aSaid);
			pb.end();
		}
	}

	@Test
	void multicastChat() throws Exception {
		int port = Proc.freePort();
		Object[] args = { "lo", "239.252.0.2", port };
		converse("net.udp.MulticastChat", " > hi", " > hello", args, args, "hi");
	}

	@Test
	void multiMulticastChatShowsThePseudoAndSkipsALineTooLong() throws Exception {
		int port = Proc.freePort();
		converse("net.udp.multi.MulticastChat", "bob: hi", "alice: hello", new Object[] { "alice", "239.252.0.3", port, "lo" },
				new Object[] { "bob", "239.252.0.3", port, "lo" }, "x".repeat(600), "hi");
	}

	@Test
	void multicastChatTwoChannels() throws Exception {
		converse("net.udp.multi.MulticastChatTwoChannels", " > hi", " > hello", new Object[0], new Object[0], "hi");
	}

	@Test
	void multicastDiscussion() throws Exception {
		int port = Proc.freePort();
		Object[] args = { "239.252.0.4", port };
		converse("net.udp.MulticastDiscussion", " > hi", " > hello", args, args, "hi");
	}
}
