/*
 * Sends the third argument's text in one UDP datagram to the host and port given first and second,
 * then blocks for one datagram back and prints its size, sender and content.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class EchoUDPClient {

	public static void main(String[] args) throws IOException {
		// No port given, so the socket gets an ephemeral port on the wildcard address.
		DatagramSocket ds = new DatagramSocket();
		System.out.println("Datagram socket bound to "+ds.getLocalSocketAddress());
		InetAddress server = InetAddress.getByName(args[0]);
		int port = Integer.parseInt(args[1]);
		byte[] data = args[2].getBytes();
		DatagramPacket dp = new DatagramPacket(data, 0, data.length, server, port);
		System.out.println("Sending "+dp.getLength()+
						   " bytes to the server "+
						   dp.getSocketAddress());
		ds.send(dp);

		byte[] buffer = new byte[1024];
		DatagramPacket receptionPacket = new DatagramPacket(buffer, 0, buffer.length);
		// Before receive the packet length is the full buffer, 1024; receive then sets it to the
		// incoming datagram's size.
		System.out.println("Reception storage capacity: "+receptionPacket.getLength());
		System.out.println("Awaiting for the response ...");
		//XXX blocking call.
		ds.receive(receptionPacket);
		System.out.println(receptionPacket.getLength()+
				   " bytes received from "+receptionPacket.getSocketAddress()+
				   " and containing:");
		//XXX use charset
		String response = new String(buffer, 0, receptionPacket.getLength());
		System.out.println(response);

		//XXX Don't forget this cleaning operation
		ds.close();
	}

}
