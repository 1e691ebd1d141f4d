/*
 * Tests the course examples. Question's output shows overloading chosen by static type and
 * overriding chosen by the object. SomeComparators prints its arguments as given, then sorted by
 * name, then by length. Stack's limits are checked, along with its iterator's reaction to a push
 * made after the iterator was created.
 */
package fr.garraria.imac.course;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class CourseTest {
	@Test
	void overloadByStaticTypeOverrideByObject() throws Exception {
		try (Proc p = Proc.run("002_garraria", "imac.course.Question")) {
			// The two 2s come from B's m(A), and the 3 only from the overload m(B).
			assertEquals("1\n2\n2\n3\n", p.end());
		}
	}

	@Test
	void someComparatorsSortsByNameThenStablyByLength() throws Exception {
		try (Proc p = Proc.run("002_garraria", "imac.course.SomeComparators", "pear", "fig", "apple", "kiwi")) {
			// The length sort is stable: fig (3), then kiwi and pear (4) in name order, then apple
			// (5).
			assertEquals("[pear, fig, apple, kiwi]\n[apple, fig, kiwi, pear]\n[fig, kiwi, pear, apple]\n", p.end());
		}
	}

	@Test
	void stackMainFailsAfterThePush() throws Exception {
		try (Proc p = Proc.run("002_garraria", "imac.course.Stack")) {
			String out = p.end();
			assertTrue(out.startsWith("0\n1\n") && out.contains("ConcurrentModificationException"), out);
		}
	}

	@Test
	void stackFullEmptyAndStaleIterator() {
		Stack s = new Stack(1);
		// pop on an empty stack and a push past the capacity of 1 both throw
		// IllegalStateException.
		assertThrows(IllegalStateException.class, s::pop);
		s.push(7);
		assertThrows(IllegalStateException.class, () -> s.push(8));
		assertEquals(7, s.pop());
		Iterator<Integer> it = s.iterator();
		// A push made after the iterator was created makes its next hasNext throw.
		s.push(9);
		assertThrows(ConcurrentModificationException.class, it::hasNext);
	}
}
