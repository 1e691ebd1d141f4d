/*
 * Sends a list of longs to a UDP summing server and returns the sum the server reports. Each value
 * goes in a 24-byte packet holding its position, the list size and the value. A writer thread
 * sends from a delay queue and re-queues each packet for a later resend. A reader thread records
 * acknowledged positions in a BitSet shared under one lock, so the writer drops acknowledged
 * entries instead of resending them. A final-sum reply stops both threads and closes the socket.
 */
package fr.garraria.net.udp;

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
	
	public static void makePacket(byte[] buffer, long pos, long size, long val) {
		ConverterA.longToByteArray(pos, buffer, 0);
		ConverterA.longToByteArray(size, buffer, Long.BYTES);
		ConverterA.longToByteArray(val, buffer, 2 * Long.BYTES);
	}
	
	public static long send(ArrayList<Long> list, SocketAddress server) throws IOException, InterruptedException{ 
		var ds = new DatagramSocket();
		
		Object lock = new Object();
		BitSet set = new BitSet(list.size());
		AtomicLong sum = new AtomicLong();
		
		var writer = new Thread(() -> {
			
			byte[] buffer = new byte[3 * Long.BYTES];
			DatagramPacket dp = new DatagramPacket(buffer, buffer.length, server);
			
			var queue = new DelayQueue<DelayedPacket>();
			for(int i = 0; i < list.size(); i++)
				queue.put(new DelayedPacket(0, i, list.get(i)));
			DelayedPacket p;
			
			while(!queue.isEmpty()) {
				try {
					p = queue.take();
				} catch (Exception e) {
					return;
				}
				
				synchronized(lock) {
					// Once a position is acknowledged its entry is not re-queued, so the queue
					// empties as acks arrive.
					if(set.get(p.pos())) {
						continue;
					}
				}
				
				makePacket(buffer, p.pos(), list.size(), p.val());
				dp.setData(buffer);
				try {
					ds.send(dp);
				} catch (Exception e) {
					return;
				}
				// resend after 200 ms unless acknowledged meanwhile
				queue.put(new DelayedPacket(200, p.pos(), p.val()));
			}
		});
		
		var reader = new Thread(() -> {
			byte[] buffer = new byte[1 + Long.BYTES];
			DatagramPacket dp = new DatagramPacket(buffer, buffer.length, server);
			
			while(!Thread.interrupted()) {
				dp.setData(buffer);
				try {
					ds.receive(dp);
				} catch (Exception e) {
					return;
				}

				// type byte 1 carries the final sum, 0 an acknowledged position
				long ack = ConverterA.byteArrayToLong(buffer, 1);
				if(buffer[0] == 1) {
					sum.set(ack);
					// Interrupting the writer makes its blocked take throw, which ends it. send
					// waits only on the reader, so the sum is read after it has been set.
					writer.interrupt();
					ds.close();
					break;
					
				} else 	if(buffer[0] == 0) {
					synchronized(lock) {
						System.out.println("ACK : " + ack);
						set.set((int)ack);
					}
				}
					
			}
		});
		
		writer.start();
		reader.start();
		
		reader.join();
		
		return sum.get();
	}
	
	public static void main(String[] args) throws IOException, InterruptedException {
		long sum = 0;
		ArrayList<Long> l = new ArrayList<>(500); 
		for(int i = 0; i < 500; i++) {
			l.add((long)i);
			sum+=i;
		}
		
		// Values 0 to 499 sum to 124750, the expected result that is compared with the server's
		// reply.
		System.out.println(send(l, new InetSocketAddress("localhost",7778)) == sum);
		
	}
}
