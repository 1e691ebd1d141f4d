/*
 * Server socket whose accept returns each connection as a ThrottledSocket, attached through
 * implAccept, so replies are limited to bytesPerSecond.
 */
package fr.garraria.net.tcp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ThrottledServerSocket extends ServerSocket {

	private final int bytesPerSecond;

	public ThrottledServerSocket(int port, int bps) throws IOException {
		super(port);
		this.bytesPerSecond = bps;
	}

	@Override
	public Socket accept() throws IOException {
		  Socket s = new ThrottledSocket(bytesPerSecond);
		  implAccept(s);
		  return s;
	}

}
