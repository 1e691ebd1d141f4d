/*
 * UDP server that strips every occurrence of one character from each datagram and replies to the
 * sender. It decodes the request as ISO-8859-15 and encodes the reply as UTF-8.
 */
package fr.garraria.bilan.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.Charset;

public class DropCharServer {
	static final int BUFFER_SIZE = 512;
	private final DatagramSocket ds;
	private final Charset csin;
	private final Charset csout;
	private final char charToDrop;

	public DropCharServer(int listeningPort, char charToDrop) throws SocketException {
		this.ds = new DatagramSocket(listeningPort);
		this.csin = Charset.forName("ISO-8859-15");
		this.csout = Charset.forName("UTF-8");
		this.charToDrop = charToDrop;
	}

	public void launch() throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		DatagramPacket dp = new DatagramPacket(buf, BUFFER_SIZE);
		while (true) {
			// setData resets the packet length to 512; without it, the next receive would be
			// capped at the size of the last reply.
			dp.setData(buf);
			ds.receive(dp);
			String s = new String(buf, 0, dp.getLength(), this.csin);
			s = s.replace(charToDrop + "", "");
			dp.setData(s.getBytes(this.csout));
			// dp still holds the sender's address from receive, so the reply goes back to that
			// sender.
			ds.send(dp);
		}
	}

	public static void main(String[] args) throws IOException {
		int listeningPort = Integer.parseInt(args[0]);
		char charToDrop = args[1].charAt(0);
		DropCharServer server = new DropCharServer(listeningPort, charToDrop);
		server.launch();
	}
}
