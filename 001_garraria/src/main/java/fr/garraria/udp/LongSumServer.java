/*
 * Runs a single-threaded UDP server that collects numbered long values for each sender address and
 * returns their sum once every position has arrived. Each 24-byte datagram holds position, total
 * count and value as big-endian longs. The 9-byte reply is a flag byte followed by either the
 * acknowledged position (flag 0) or the sum (flag 1). A position received twice is counted once.
 */
package fr.garraria.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.BitSet;
import java.util.HashMap;

public class LongSumServer {

	/**
	 * Per-sender progress: which positions have arrived, how many, and their running sum.
	 */
	private static class Data {
		private long sum = 0;
		private int size;
		private int filled;
		private final BitSet set;

		public Data(int size) {
			this.size = size;
			this.filled = 0;
			set = new BitSet();
		}

		public void set(int i, long n) {
			// Repeated positions leave sum and filled unchanged, so a retransmitted packet is only
			// acknowledged again.
			if (!set.get(i)) {
				sum += n;
				set.set(i);
				filled++;
			}
		}

		public boolean isFilled() {
			if (size == filled)
				return true;
			return false;
		}

		public long sum() {
			return sum;
		}

	}

	private final DatagramSocket ds;
	private final HashMap<SocketAddress, Data> map;
	private final DatagramPacket dp;
	private final byte[] receiveBuffer;
	private final byte[] sendBuffer;

	public LongSumServer(int port) throws SocketException {
		ds = new DatagramSocket(new InetSocketAddress(port));
		map = new HashMap<SocketAddress, Data>();
		receiveBuffer = new byte[24];
		sendBuffer = new byte[9];
		dp = new DatagramPacket(receiveBuffer, receiveBuffer.length);
	}

	public void launch() throws IOException {
		while (!Thread.interrupted()) {
			// The packet's buffer was switched to sendBuffer for the previous reply, so it must be
			// pointed back before receiving.
			dp.setData(receiveBuffer);
			ds.receive(dp);
			if (dp.getLength() != receiveBuffer.length) {
				System.out.println("Ignoring packet of illegal size : " + dp.getLength());
				continue;
			}
			long num = Converter.byteArrayToLong(receiveBuffer, 0);
			long size = Converter.byteArrayToLong(receiveBuffer, 8);
			long val = Converter.byteArrayToLong(receiveBuffer, 16);

			System.out.println(
					"Received packet |" + num + "|" + size + "|" + val + "| from : " + dp.getSocketAddress());

			// Ignore packet if num >= size or num < 0 or size does not fit in an int
			if (num < 0 | num >= size | size > Integer.MAX_VALUE)
				continue;

			// Senders are told apart by address and port, so each client socket gets its own Data.
			SocketAddress exp = dp.getSocketAddress();
			Data d = map.get(exp);

			// Create Data object if none were present for this address
			if (d == null)
				d = new Data((int) size);
			// The size comes from the first packet seen for this address; sizes in later packets
			// are not used.
			d.set((int) num, val);
			map.put(exp, d);

			// A filled Data stays in the map, so any later packet from the same address gets the
			// sum again.
			if (d.isFilled()) {
				sendBuffer[0] = 1;
				Converter.longToByteArray(d.sum(), sendBuffer, 1);
				System.out.println("Sending SUM of " + d.sum() + " to " + dp.getSocketAddress());
			} else {
				sendBuffer[0] = 0;
				Converter.longToByteArray(num, sendBuffer, 1);
				System.out.println("Sending ACK for position " + num + " to " + dp.getSocketAddress());
			}
			// dp still carries the sender's address from receive, so the reply goes back to it.
			dp.setData(sendBuffer);
			ds.send(dp);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			usage();
			return;
		}
		int port = Integer.valueOf(args[0]);
		LongSumServer server = new LongSumServer(port);
		server.launch();
	}

	private static void usage() {
		System.out.println("LongSumServer port");
	}

}
