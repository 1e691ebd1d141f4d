/*
 * Interactive UDP client that sends each standard input line encoded in ISO-8859-15 and prints the
 * reply decoded as UTF-8. It waits at most 2 seconds before reporting no answer and moving on to
 * the next line.
 */
package fr.garraria.bilan.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Scanner;

public class DropCharClient {

	public static void main(String[] args) throws IOException {
		byte[] buf = new byte[512];
		SocketAddress as = new InetSocketAddress(args[0], Integer.parseInt(args[1]));
		Scanner sc = new Scanner(System.in);
		DatagramSocket ds = new DatagramSocket();
		ds.setSoTimeout(2000);
		DatagramPacket dp = new DatagramPacket(new byte[0], 0);
		try {
			while (true) {
				String s = sc.nextLine();
				dp.setData(s.getBytes("ISO-8859-15"));
				dp.setSocketAddress(as);
				ds.send(dp);
				try {
					// Restores the 512-byte buffer, and with it the packet length, before
					// receiving.
					dp.setData(buf);
					ds.receive(dp);
					System.out.println(new String(buf, 0, dp.getLength(), "UTF-8"));
				} catch (SocketTimeoutException e) {
					System.out.println("Server did not respond!");
				}
			}
		} finally {
			sc.close();
			ds.close();
		}
	}
}
