/*
 * Runs StayHere and reads 50 lines; each must be a point whose coordinates are 1 or 2. Mixed pairs
 * such as (1,2) match too.
 */
package fr.garraria.thread;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class StayHereTest {
	@Test
	void bothThreadsPrintTheSharedPoint() throws Exception {
		try (Proc p = Proc.run("001_garraria", "thread.StayHere")) {
			String out = p.await("\n", 50);
			assertTrue(out.lines().limit(50).allMatch(l -> l.matches("\\([12],[12]\\)")), out);
		}
	}
}
