/*
 * Sends a list to the sum server with two threads sharing one socket. The writer sends every
 * position, then requeues each for another send 200 ms later, skipping positions the reader has
 * marked acknowledged. The reader records acks in a shared bit set under a lock and, on receiving
 * the sum, stores it, interrupts the writer and closes the socket. send waits only for the reader
 * and returns the stored sum, which stays 0 if the reader stops without one.
 */
package fr.garraria.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.atomic.AtomicLong;

public class SmartLongSumClient {

	/**
	 * Layout matches the server: position at 0, total count at 8, value at 16.
	 */
	public static void makePacket(byte[] buffer, long pos, long size, long val) {
		Converter.longToByteArray(pos, buffer, 0);
		Converter.longToByteArray(size, buffer, 8);
		Converter.longToByteArray(val, buffer, 16);
	}

	public static long send(ArrayList<Long> l, SocketAddress server) throws IOException, InterruptedException {
		DatagramSocket ds = new DatagramSocket();
		Object lock = new Object();
		// Shared by both threads, so every access goes through lock.
		BitSet set = new BitSet(l.size());
		AtomicLong sum = new AtomicLong();
		final Thread writer = new Thread(() -> {
			byte[] buffer = new byte[24];
			DatagramPacket dp = new DatagramPacket(buffer, buffer.length, server);
			DelayQueue<DelayedPacket> queue = new DelayQueue<>();
			for (int i = 0; i < l.size(); i++) {
				// A zero delay makes every position available to send at once.
				queue.put(new DelayedPacket(0, i, l.get(i)));
			}
			// Each send requeues its position, so the queue only drains through acknowledgements;
			// otherwise the loop ends when take is interrupted or send fails on the closed socket.
			while (!queue.isEmpty()) {
				DelayedPacket p;
				try {
					p = queue.take();
				} catch (Exception e1) {
					return;
				}
				synchronized (lock) {
					// An acknowledged position is dropped here and never requeued.
					if (set.get(p.pos()))
						continue;
				}
				makePacket(buffer, p.pos(), l.size(), p.val());
				dp.setData(buffer);
				try {
					ds.send(dp);
				} catch (Exception e) {
					return;
				}
				// Send again after 200 ms unless acknowledged meanwhile
				queue.put(new DelayedPacket(200, p.pos(), p.val()));
			}
		});
		Thread reader = new Thread(() -> {
			byte[] buffer = new byte[9];
			DatagramPacket dp = new DatagramPacket(buffer, buffer.length, server);
			while (!Thread.interrupted()) {
				dp.setData(buffer);
				try {
					ds.receive(dp);
				} catch (Exception e) {
					return;
				}
				// Bytes 1 to 8 hold the acknowledged position or, when the flag is 1, the final
				// sum.
				long ack = Converter.byteArrayToLong(buffer, 1);
				if (buffer[0] == 1) {
					sum.set(ack);
					writer.interrupt();
					ds.close();
					break;
				} else if (buffer[0] == 0) {
					synchronized (lock) {
						System.out.println("ACK : " + ack);
						set.set((int) ack);
					}
				}
			}
		});
		writer.start();
		reader.start();
		// Only the reader is joined, since it alone receives the sum.
		reader.join();
		return sum.get();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		long sum = 0;
		ArrayList<Long> l = new ArrayList<Long>(500);
		for (int i = 0; i < 500; i++) {
			l.add((long) i);
			sum += i;
		}
		System.out.println(send(l, new InetSocketAddress("localhost", 7778)) == sum);
	}

}
