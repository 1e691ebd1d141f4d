/*
 * Holds a packet index and a long value with a deadline in nanoTime units, for use in a
 * DelayQueue. Ordering and remaining delay work as in DelayedData, but the payload is the raw
 * value rather than an encoded buffer.
 */
package fr.garraria.net.udp;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DelayedPacket implements Delayed {

	private final long date;

	public int pos() {
		return pos;
	}

	public long val() {
		return val;
	}

	private long val;
	private int pos;

	public DelayedPacket(long milliDelay, int pos, long val) {
		this.date = milliDelay * 1000000L + System.nanoTime();
		this.pos = pos;
		this.val = val;
	}

	@Override
	public int compareTo(Delayed o) {
		// Compares deadlines alone, and the cast means only other DelayedPacket instances can be
		// compared.
		if (this.date < ((DelayedPacket) o).date)
			return -1;
		if (this.date > ((DelayedPacket) o).date)
			return 1;
		return 0;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		return unit.convert(date - System.nanoTime(), TimeUnit.NANOSECONDS);
	}

}
