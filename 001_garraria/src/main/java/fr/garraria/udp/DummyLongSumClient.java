package fr.garraria.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class DummyLongSumClient {

	/**
	 * Sums the content of l based on the server in server
	 */
	public static long send(ArrayList<Long> l, SocketAddress server) throws IOException {
		try (DatagramSocket ds = new DatagramSocket()) {
			ds.setSoTimeout(200); // In the case of disconnection
			byte[] sendBuffer = new byte[24];
			byte[] receiveBuffer = new byte[9];
			DatagramPacket dp = new DatagramPacket(sendBuffer, sendBuffer.length);
			int size = l.size();
			int pos = 0;
			while (true) {
				if (Thread.interrupted()) // Return 0 in case of interruption
					return 0;

				// Create packet data
				long val = l.get(pos);
				Converter.longToByteArray(pos, sendBuffer, 0);
				Converter.longToByteArray(size, sendBuffer, 8);
				Converter.longToByteArray(val, sendBuffer, 16);

				// Loop until it receives an ack/sum from the server
				while (!Thread.currentThread().isInterrupted()) {
					dp.setData(sendBuffer);
					dp.setSocketAddress(server);
					ds.send(dp);
					dp.setData(receiveBuffer);
					try {
						ds.receive(dp);
						if (receiveBuffer[0] == 1)
							return Converter.byteArrayToLong(receiveBuffer, 1);
						else {
							long recPos = Converter.byteArrayToLong(receiveBuffer, 1);
							if (recPos == pos & pos < size - 1) {
								pos++;
								break;
							}
						}
					} catch (SocketTimeoutException e) {
						// Looks like an acknowledge was lost, send the packet
						// again
					}
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		long sum = 0;
		ArrayList<Long> l = new ArrayList<Long>(500);
		for (int i = 0; i < 500; i++) {
			l.add((long) i);
			sum += i;
		}
		System.out.println(send(l, new InetSocketAddress("localhost", 7778))==sum);
	}

}
