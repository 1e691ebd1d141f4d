package fr.garraria.thread;

/**
 * A point shared by the threads of StayHere. Not synchronized: StayHere shows what goes wrong
 * without it.
 */
public class Point {
	private int x;
	private int y;

	public void change(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
