/*
 * Calls m on three objects through references of differing declared types.
 */
package fr.garraria.imac.course;

class Question {
	public static void main(String[] args) {
		A aa = new A(0);
		A ab = new B(0,"xxx");
		B bb = new B(0,"yyy");
		aa.m(ab);
		ab.m(ab);
		ab.m(bb);
		((B)ab).m(bb);
	}
}
