/*
 * Two MulticastDiscussion processes join the same group address and port. A line sent by one must
 * appear in the other's output prefixed with " > ", and BYE! must end the other member.
 */
package fr.garraria.net.udp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class MulticastDiscussionTest {
	@Test
	void membersSeeEachOthersLinesUntilBye() throws Exception {
		int port = Proc.freePort();
		try (Proc a = Proc.run("001_garraria", "net.udp.MulticastDiscussion", "239.252.0.1", port);
				Proc b = Proc.run("001_garraria", "net.udp.MulticastDiscussion", "239.252.0.1", port)) {
			// Both must be bound before the first line is sent, or it could reach a member that is
			// not listening yet.
			a.await("I'm bound to");
			b.await("I'm bound to");
			a.send("hello from a");
			b.await(" > hello from a");
			b.send("hello from b");
			a.await(" > hello from b");
			a.send("BYE!");
			assertTrue(b.awaitEnd().contains(" > BYE!"));
		}
	}
}
