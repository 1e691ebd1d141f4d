/*
 * Reads integers from standard input and sends each one in 0..255 as a single byte to a UDP
 * server. It resends every second until a reply arrives, then prints the reply as UTF-8. Input
 * stops at the first token that is not an integer.
 */
package fr.garraria.bilan.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Scanner;

public class OverflowClient {

	public static void main(String[] args) throws IOException {
		byte[] bufRec = new byte[1024];
		byte[] bufSend = new byte[1];
		SocketAddress as = new InetSocketAddress(args[0], Integer.parseInt(args[1]));
		Scanner sc = new Scanner(System.in);
		DatagramSocket ds = new DatagramSocket();
		ds.setSoTimeout(1000);
		DatagramPacket dp = new DatagramPacket(bufSend, bufSend.length);
		try {
			while (sc.hasNextInt()) {
				int i = sc.nextInt();
				if (i < 0 | i > 255) {
					System.out.println("The number must be between 0 and 255");
					continue;
				}
				// Values over 127 become negative bytes: 200 is sent as -56, which has the same
				// bit pattern, 0xC8.
				bufSend[0] = (byte) i;
				while (true) {
					try {
						dp.setData(bufSend);
						dp.setSocketAddress(as);
						ds.send(dp);
						dp.setData(bufRec);
						ds.receive(dp);
						System.out.println(new String(bufRec, 0, dp.getLength(), "UTF-8"));
						break;
					} catch (SocketTimeoutException e) {
						System.out.println("Server did not respond! Re-sending.");
					}
				}
			}

		} finally {
			sc.close();
			ds.close();
		}
	}
}
