/*
 * Sends each long of a list to a UDP server as a bare 8-byte datagram, 100 ms apart, with no
 * acknowledgement and no retransmission. Afterwards it waits up to one second for a single 8-byte
 * reply carrying the sum. A listener thread hands received datagrams to send through a one-slot
 * queue.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ClientLongSumDummy {
	
	private static final int LONG_SIZE = 8;
	private DatagramChannel dc;
	/**
	 * Only the first reply is read; any later one leaves the listener blocked on put until the
	 * interrupt.
	 */
	private final BlockingQueue<ByteBuffer> receiveQueue = new ArrayBlockingQueue<>(1);
	private final SocketAddress serverAddress;
	
	public ClientLongSumDummy(SocketAddress serverAddress) throws IOException {
		this.serverAddress = serverAddress;
	}

	public void send(List<Long> list) throws InterruptedException, IOException {
		dc = DatagramChannel.open();
		dc.bind(null);
		Thread listener = new Thread(() -> {
			try {
				while (!Thread.interrupted()) {
					ByteBuffer buff = ByteBuffer.allocate(LONG_SIZE);
					dc.receive(buff); // inefficient
					receiveQueue.put(buff);
				}
				System.out.println("Listener thread was interrupted");
			} catch (InterruptedException e) {
				System.out.println("Listener thread was interrupted (while waiting to put in the queue)");
			} catch (ClosedByInterruptException e) {
				System.out.println("Listener thread was interrupted (while waiting to receive)");
			} catch (IOException e) {
				System.out.println("Listener thread closed due to IO/Error");
				e.printStackTrace();
			}
		});
		listener.start();
		
		// One buffer is reused for each value: clear, write the long, then flip to expose exactly
		// 8 bytes.
		ByteBuffer buff = ByteBuffer.allocate(LONG_SIZE);
		for(Long l : list){
			buff.clear();
			buff.putLong(l);
			buff.flip();
			dc.send(buff, serverAddress);
			// With the 50 values built by main, sending takes about 5 seconds before the
			// one-second wait for the answer starts.
			Thread.sleep(100); //space out the packets
		}
		
		// A reply that arrived during sending is already in the queue, so poll returns it at once.
		ByteBuffer buffRec = receiveQueue.poll(1, TimeUnit.SECONDS);
		if (buffRec == null) {
			System.out.println("Server did not reply in time");
		} else {
			buffRec.flip();
			System.out.println("Received answer :"+buffRec.getLong());
		}
		// Ends the listener either by closing the channel under its blocked receive or by breaking
		// its wait on put.
		listener.interrupt();
		dc.close();
	}

	public static void usage() {
		System.out.println("Usage : ClientLongSumDummy host port");
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		if (args.length != 2) {
			usage();
			return;
		}
		String host = args[0];
		int port = Integer.valueOf(args[1]);
		SocketAddress serverAddress = new InetSocketAddress(host, port);
		List<Long> list = new LinkedList<>();
		long expectedSum = 0;  
		for (int i = 1; i < 50; i++) { 
			list.add(Long.valueOf(i));
			expectedSum += i;
		}
		
		// The appended 0 leaves the expected sum of 1 to 49 at 1225.
		list.add(Long.valueOf(0));

		System.out.println("expected sum : " + expectedSum);
		ClientLongSumDummy client = new ClientLongSumDummy(serverAddress);
		client.send(list);
	}
}
