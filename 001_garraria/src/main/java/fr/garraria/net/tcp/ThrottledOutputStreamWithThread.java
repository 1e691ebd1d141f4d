/*
 * Limits writes to a byte budget that a background supervisor thread tops up by bytesPerSecond
 * once a second, with writers waiting on a shared lock. The constructor starts the supervisor at
 * once, so the first refill comes immediately. Each write waits until the budget covers its size,
 * then forwards to the wrapped stream and deducts it. close interrupts the supervisor so the
 * refills stop.
 */
package fr.garraria.net.tcp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class ThrottledOutputStreamWithThread extends OutputStream {

	private final OutputStream out;
	private final long bytesPerSecond;
	private long allowed;
	private final Object lock  = new Object();
	private Thread supervisor;

	public ThrottledOutputStreamWithThread(OutputStream out, long bps) {
		this.out = out;
		this.bytesPerSecond = bps;
		this.allowed = 0;
		
		// The budget has no ceiling, so unused bytes carry over to later seconds; notifyAll wakes
		// every waiting writer because each one rechecks its own amount.
		Runnable supervisorRun = new Runnable() {

			/* Incrément le nombre de bytes autorisés */
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					synchronized (ThrottledOutputStreamWithThread.this.lock) {
						allowed+=bytesPerSecond;
						lock.notifyAll();
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		};
		
		this.supervisor = new Thread(supervisorRun);
		this.supervisor.start();
	}

	@Override
	public void write(int b) throws IOException {
		synchronized (lock) {
			
			while (this.allowed == 0) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException();
				}
			} // Checke si on peut encore envoyer des bytes
			this.out.write(b);
			allowed--;
		}
	}

	@Override
	public void write(byte[] t, int offset, int len) throws IOException {
		synchronized (lock) {
			// The whole array is held until the budget covers len, then sent in one block; in main
			// the 45 bytes at 12 per second wait for the fourth refill (12, 24, 36, 48), about
			// three seconds in.
			while (allowed < len) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException();
				}
			} // Checke si on peut encore envoyer des bytes
			this.out.write(t, offset, len);
			allowed -= len;
		}

	}

	@Override
	public void close() throws IOException {
		super.close();
		supervisor.interrupt();
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	public static void main(String[] args) throws IOException {
		ThrottledOutputStreamWithThread out = new ThrottledOutputStreamWithThread(System.out, 12);
		out.write("Bonjour\nLa vie est belle\nNon ?\n Si je trouve.".getBytes());
		out.close();
	}
}
