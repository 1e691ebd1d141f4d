/*
 * Sends a list of longs to a sum server over UDP, one datagram per value, and resends each
 * unacknowledged value every 500 ms until the server returns the total. A listener thread reads
 * replies on the same connected channel. A 4-byte reply is an acknowledged index, recorded in a
 * BitSet guarded by a shared lock, and an 8-byte reply is the sum, which sets a shared flag. The
 * sending thread drives resends with a DelayQueue of DelayedData: it takes each packet when its
 * delay expires, skips it if acknowledged, and otherwise sends it and queues it again.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClientLongSumSmart {

	private static final int LONG_SIZE = Long.BYTES;	// 8 octets
	private static final int INT_SIZE = Integer.BYTES; 	// 4 octets
	/**
	 * Milliseconds between two sends of the same unacknowledged packet, passed to DelayedData,
	 * which turns it into a nanoTime deadline.
	 */
	private static final long TIMEOUT = 500;	// timeout pour re-envoyer des paquets
	/**
	 * Opened by send and closed when send ends; shared with the listener thread that send starts.
	 */
	private DatagramChannel dc;
	private final SocketAddress serverAddress;


	public ClientLongSumSmart(SocketAddress serverAddress) throws IOException {
		this.serverAddress = serverAddress;
	}

	public void send(List<Long> list) throws InterruptedException, IOException {
		dc = DatagramChannel.open();
		dc.bind(null);
		dc.connect(serverAddress);

		int size = list.size();
		// Bit i is set once the server acknowledges index i; both threads use it, so every access
		// goes through lock.
		BitSet acknowledge = new BitSet(size);
		Object lock = new Object();

		DelayQueue<DelayedData> queue = new DelayQueue<>();
		AtomicBoolean sumReceived = new AtomicBoolean(false);
		
		Thread listener = new Thread(() -> {
			ByteBuffer buff = ByteBuffer.allocate(LONG_SIZE);

			while(!Thread.interrupted()) {
				try {
					buff.clear();
					dc.receive(buff);
					buff.flip();

					if (buff.remaining() == LONG_SIZE) {			// the sum!
						System.out.println("Sum received : " + buff.getLong());
						sumReceived.set(true);

					} else if (buff.remaining() == INT_SIZE) {		// ack received
						int ack = buff.getInt();
						// Indices outside 0..size-1 are dropped, so they never set bits beyond the
						// list.
						if(ack>=0 && ack<size) {
							System.out.println("Ack " + ack + " received");
							synchronized(lock) {
								acknowledge.set(ack);
							}
						}

					}
					// Stops the listener as soon as the sum has arrived, without waiting for the
					// interrupt from send.
					if(sumReceived.get()) return;

				}catch(ClosedByInterruptException cbie) {
					System.out.println("Listener thread was interrupted (while waiting to receive)");
					return;
				} catch(IOException ioe) {
					System.out.println("Listener thread closed due to IO/Error");
					ioe.printStackTrace();
					return;
				}	
			}
			System.out.println("Listener thread was interrupted");
		});

		listener.start();

		int position = 0;
		for(Long l : list) {
			// Each datagram is 16 bytes: list size, index, then value, big-endian as ByteBuffer
			// writes by default. For the third value of the 49-element list in main it is 49, 2,
			// 3.
			ByteBuffer sendBuff = ByteBuffer.allocate(INT_SIZE * 2 + LONG_SIZE);
			sendBuff.putInt(size);
			sendBuff.putInt(position);
			sendBuff.putLong(l);												// the packet is ready to be send

			// A zero delay makes every packet available at once, so all values go out on the first
			// pass of the loop below.
			queue.offer(new DelayedData(0, position, sendBuff));	// thus we put it inside the delay utile not acknowledged
			position++;
		}

		ByteBuffer sendBuff = null;
		DelayedData dd;
		int pos;

		// Once the queue holds a packet it never empties, because the last packet taken is resent
		// and queued again even when acknowledged. For a non-empty list the loop therefore ends
		// when the listener reports the sum; an empty list skips it.
		while(!sumReceived.get() && !queue.isEmpty()) {
			dd = queue.take();
			pos = dd.getPosition();
			System.out.println("Considering packet " + pos + "...");

			synchronized(lock) {
				if(acknowledge.get(pos)) {
					if(queue.isEmpty()) {
						System.out.println("\t... already aknowledged but last packet..........");
					} else {
						System.out.println("\t... already aknowledged");
						continue;			// already aknowledged, go for the next packet
					}
				}
			}

			System.out.println("\t... re-send packet " + pos);

			sendBuff = dd.getBuffer();
			// After the puts, or after the previous send, position equals the limit of 16, so flip
			// rewinds to 0 and keeps the limit at 16, resending the same 16 bytes each time.
			sendBuff.flip();

			dc.send(sendBuff, serverAddress);

			queue.offer(new DelayedData(TIMEOUT, pos, sendBuff));
		}
		
		// Interrupting a listener blocked in receive closes the channel; close then releases the
		// socket in every case.
		listener.interrupt();
		dc.close();
	}

	public static void usage() {
		System.out.println("Usage : ClientLongSumDummy host port");
	}


	public static void main(String[] args) throws IOException, InterruptedException {
		if(args.length != 2) {
			usage();
			return;
		}

		String host = args[0];
		int port = Integer.valueOf(args[1]);
		SocketAddress serverAddress = new InetSocketAddress(host, port);

		List<Long> list = new LinkedList<>();
		long expectedSum = 0;
		for(int i = 1; i < 50; i++) {
			list.add((long)i);
			expectedSum += i;
		}

		System.out.println("expected sum : " + expectedSum);

		ClientLongSumSmart client = new ClientLongSumSmart(serverAddress);

		client.send(list);

	}
}
