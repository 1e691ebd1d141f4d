/*
 * Socket that wraps its output stream in a ThrottledOutputStreamWithThread at the given rate, and
 * flushes and closes that wrapper before closing itself.
 */
package fr.garraria.net.tcp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class ThrottledSocket extends Socket {

	private OutputStream out;
	private long bytesPerSecond;

	public ThrottledSocket(long bps) {
		super();
		this.bytesPerSecond = bps;

	}

	public ThrottledSocket(String host, int port, long bps) throws IOException {
		super(host, port);
		this.bytesPerSecond = bps;

	}

	@Override
	public synchronized OutputStream getOutputStream() throws IOException {
		// Building the wrapper only once gives each socket one supervisor thread and one shared
		// byte budget, however often the stream is requested.
		if (out == null) {
			out = new ThrottledOutputStreamWithThread(super.getOutputStream(), this.bytesPerSecond);
		}
		return out;
	}

	@Override
	public void close() throws IOException {
		try {
			OutputStream o = getOutputStream();
			o.flush();
			o.close();
		} finally {
			super.close();
		}
	}
}
