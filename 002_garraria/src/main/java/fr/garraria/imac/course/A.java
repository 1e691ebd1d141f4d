/*
 * Holds one int; m prints 1 whatever argument it receives.
 */
package fr.garraria.imac.course;

class A {
	int c;
	A(int c) {
		this.c = c;
	}
	void m(A b) {
		System.out.println("1");
	}
}
