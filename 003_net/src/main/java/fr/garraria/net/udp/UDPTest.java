/*
 * Creates an unbound UDP socket, binds it to port 50734 on the wildcard address and prints the
 * resulting local address.
 */
package fr.garraria.net.udp;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UDPTest {

	public static void main(String[] args) throws SocketException {
		DatagramSocket ds = new DatagramSocket(null);// un datagramum socket non bindé
		ds.bind(new InetSocketAddress(50734));
		System.out.println(ds.getLocalSocketAddress());

	}

}
