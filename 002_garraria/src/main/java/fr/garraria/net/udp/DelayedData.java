/*
 * Pairs a datagram buffer and its index with a deadline, so a DelayQueue releases it once the
 * delay passes and hands out the earliest deadline first.
 */
package fr.garraria.net.udp;

import java.nio.ByteBuffer;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DelayedData implements Delayed {

	private final long date;
	private final ByteBuffer buffer;
	private final int position;

	public DelayedData(long milliDelay, int position, ByteBuffer buffer) {
		// Deadline in System.nanoTime units: a delay of 500 ms adds 500,000,000 ns.
		this.date = milliDelay * 1000000L + System.nanoTime();
		this.position = position;
		this.buffer = buffer;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public int compareTo(Delayed o) {
		// Orders by deadline alone; the cast means it can only be compared with other DelayedData.
		if (this.date < ((DelayedData) o).date)
			return -1;
		if (this.date > ((DelayedData) o).date)
			return 1;
		return 0;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		// Reaches zero or below once the deadline passes, which is when DelayQueue lets take
		// return the element.
		return unit.convert(date - System.nanoTime(), TimeUnit.NANOSECONDS);
	}
}
