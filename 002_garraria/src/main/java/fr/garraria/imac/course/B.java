package fr.garraria.imac.course;

class B extends A {
	String s;
	B(int c, String s) {
		super(c);
		this.s = s;
	}
	/**
	 * Overrides m(A): chosen by the object, so it prints "2" even through a variable of type A.
	 */
	@Override
	void m(A b) {
		System.out.println("2");
	}
	/**
	 * Overload: chosen only when the static type of the receiver is B.
	 */
	void m(B b) {
		System.out.println("3");
	}
}
