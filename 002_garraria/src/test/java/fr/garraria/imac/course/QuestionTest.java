package fr.garraria.imac.course;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import fr.garraria.testkit.Proc;

class QuestionTest {
	@Test
	void overloadByStaticTypeOverrideByObject() throws Exception {
		try (Proc p = Proc.run("002_garraria", "imac.course.Question")) {
			assertEquals("1\n2\n2\n3\n", p.end());
		}
	}
}
