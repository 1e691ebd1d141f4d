package fr.garraria.net.tcp;

import java.io.IOException;
import java.io.OutputStream;

public class ThrottledOutputStream extends OutputStream {

	private final OutputStream out;
	private final long bytesPerSecond;
	private long allowed;
	private long timestamp;

	public ThrottledOutputStream(OutputStream out, long bps) {
		this.out = out;
		this.bytesPerSecond = bps;
		this.allowed = 0;
		this.timestamp = System.nanoTime();
	}

	/**
	 * Wait for the appropriate duration for the next sent of data
	 * 
	 * @param l:
	 *            number of bytes to send
	 */
	private void waitFor(int l) {
		// Blocks until the budget covers l bytes; the budget grows by bytesPerSecond per pass once
		// a second has elapsed.
		while (allowed < l) {
			long now = System.nanoTime();

			if (now - timestamp < 1000000000) {
				// = 1s
				try {
					Thread.sleep((1000000000 - (now - timestamp))/1000000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag; the wait goes on regardless.
					Thread.currentThread().interrupt();
					continue;
				}
			} else { //More than 1 sec flew
				this.timestamp = now;
				// Idle time is not credited: one pass adds exactly bytesPerSecond, e.g. 12 bytes
				// even after a 5 s pause.
				this.allowed += this.bytesPerSecond; // We can write the correct byte number (ignore flew time) as we
														// are here more than
														// a second after...
			}
		}
	}

	@Override
	public void write(int b) throws IOException {
		// Wait for the appropriate duration before sending next byte
		waitFor(1);
		this.out.write(b);
		allowed--;
	}

	@Override
	public void write(byte[] t, int offset, int len) throws IOException {
		// Wait for the appropriate duration before sending next byte
		waitFor(len);
		this.out.write(t, offset, len);
		allowed -= len;
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	public static void main(String[] args) throws IOException {
		ThrottledOutputStream out = new ThrottledOutputStream(System.out, 12);
		out.write("Bonjour\nLa vie est belle\nNon ?\n Si je trouve.".getBytes());
		out.close();
	}
}
