/*
 * Carries a position and value that a DelayQueue hands out only after a delay in milliseconds,
 * measured against System.nanoTime.
 */
package fr.garraria.udp;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DelayedPacket implements Delayed {
	  private final long date;
	  private long val;
	  private int pos;
	  
	  public int pos() {
		  return pos;
	  }

	  public long val() {
		  return val;
	  }
	  
	  public DelayedPacket(long milliDelay, int pos, long val) {
	    // The deadline is in nanoseconds, e.g. a 200 ms delay gives now + 200,000,000.
	    date = milliDelay * 1_000_000 + System.nanoTime();
	    this.pos = pos;
	    this.val = val;
	  }

	  @Override
	  public int compareTo(Delayed o) {
	    // Orders packets earliest deadline first.
	    if (this.date < ((DelayedPacket) o).date) {
	      return -1;
	    }
	    if (this.date > ((DelayedPacket) o).date) {
	      return 1;
	    }
	    return 0;
	  }

	  @Override
	  public long getDelay(TimeUnit unit) {
	    // Turns zero or negative once the deadline passes, which is when the queue releases the
	    // packet.
	    return unit.convert(date - System.nanoTime(), TimeUnit.NANOSECONDS);
	  }
}
