/*
 * Runs a UDP echo server: launch loops forever, receiving each datagram on the given port into a 4
 * KB buffer and sending the same packet back. After receive, the packet holds the sender's address
 * and the received length, so send returns exactly those bytes to that sender.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class EchoUDPServer {

	/**
	 * Datagrams longer than 4096 bytes are truncated to this size before being echoed.
	 */
	private static final int MAX_BUFFER_SIZE = 4 * 1_024;
	private final DatagramSocket ds;

	public EchoUDPServer(int port) throws SocketException {
		ds = new DatagramSocket(port);
	}

	public void launch() throws IOException {
		byte[] buffer = new byte[MAX_BUFFER_SIZE];
		DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
		for (;;) {
			// a received datagram shrinks the packet length, so restore the full capacity
			dp.setLength(buffer.length);
			System.out.println("taille de la zone de réception:" + dp.getLength());
			ds.receive(dp);
			System.out.println("taille des données reçue:" + dp.getLength());
			ds.send(dp);
		}
	}

	public static void usage() {
		System.out.println("java fr.garraria.net.udp.EchoUDPServer.jar <serverPort>");
	}

	public static void main(String[] args) throws IOException {
		if (args.length == 0) {
			usage();
			// Exits with status 0 after printing usage when no port is given.
			System.exit(0);
		}
		int port = Integer.parseInt(args[0]);
		EchoUDPServer server = new EchoUDPServer(port);
		server.launch();
	}

}
