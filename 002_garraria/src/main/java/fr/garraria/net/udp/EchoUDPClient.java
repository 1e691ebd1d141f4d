/*
 * Sends the third command-line argument, encoded with the platform charset, as one datagram to the
 * host and port given first and second. It then blocks, with no timeout, until one datagram comes
 * back and prints its size, sender and text. The socket binds to a local port chosen by the
 * system.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class EchoUDPClient {

	public static void main(String[] args) throws IOException {

		DatagramSocket ds = new DatagramSocket();
		System.out.println("Datagram socket locally bound to " + ds.getLocalSocketAddress());

		InetAddress server = InetAddress.getByName(args[0]);
		int port = Integer.parseInt(args[1]);
		SocketAddress dest = new InetSocketAddress(server, port);

		byte[] data = args[2].getBytes();
		DatagramPacket dp = new DatagramPacket(data, data.length, dest);

		System.out.println("Sending " + dp.getLength() + " bytes to the server " + dp.getSocketAddress());
		ds.send(dp);

		byte[] buffer = new byte[1024];
		// Reuses the packet for receiving; setData also sets its length to the buffer's 1024
		// bytes, which the next line prints, and receive replaces the address with the sender's.
		dp.setData(buffer);

		System.out.println("Reception storage capacity: " + dp.getLength());
		System.out.println("Awaiting for the response ...");
		ds.receive(dp);

		System.out.println(
				dp.getLength() + " bytes received from " + dp.getSocketAddress() + " and containing:");

		// Decodes only the received length, not the whole buffer.
		String response = new String(buffer, 0, dp.getLength());
		System.out.println(response);

		ds.close();

	}

}
