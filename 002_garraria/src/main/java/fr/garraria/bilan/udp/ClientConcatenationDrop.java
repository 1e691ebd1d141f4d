/*
 * Builds the same request as the plain concatenation client but resends it until a reply arrives.
 * A listener thread receives datagrams into a one-slot queue. Meanwhile the main thread sends the
 * packet and waits up to 300 ms on that queue, retrying on timeout. The first reply taken is
 * decoded as UTF-8 and printed, then the listener is interrupted.
 */
package fr.garraria.bilan.udp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ClientConcatenationDrop {
	private static final int MAX_BUFFER_SIZE = 8192;

	public static void main(String[] args) throws IOException, InterruptedException {
		Charset iso885915 = Charset.forName("iso-8859-15");
		Charset utf8 = Charset.forName("utf-8");
		DatagramChannel dc = DatagramChannel.open();
		// Bound to any free local port before the threads start, so sending and receiving share
		// one fixed address.
		dc.bind(null);
		SocketAddress server = new InetSocketAddress(args[0], Integer.parseInt(args[1]));

		LinkedList<String> lines = new LinkedList<>();
		Scanner sc = new Scanner(System.in);
		while (sc.hasNextLine()) {
			String line = sc.nextLine();
			if ("".equals(line)) {
				break;
			}
			lines.add(line);
		}

		ArrayList<ByteBuffer> buffers = new ArrayList<>();
		int neededBytes = 0;
		for (String line : lines) {
			ByteBuffer bb = iso885915.encode(line);
			buffers.add(bb);
			neededBytes += bb.capacity();
		}

		ByteBuffer packet = ByteBuffer.allocate(neededBytes + 4 * buffers.size());
		for (ByteBuffer bb : buffers) {
			packet.putInt(bb.capacity());
			packet.put(bb);
		}

		// With capacity one, the listener blocks in put until main takes a reply, so late
		// duplicates from retries wait instead of piling up.
		BlockingQueue<ByteBuffer> queue = new ArrayBlockingQueue<>(1);

		Thread listener = new Thread(() -> {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					ByteBuffer buffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
					dc.receive(buffer);
					queue.put(buffer);
				}
			} catch (InterruptedException e) {
				System.out.println("Listener interrupted while waiting to put in the queue");
			} catch (ClosedByInterruptException e) {
				System.out.println("Listener interrupted while receiving");
			} catch (IOException e) {
				System.out.println("Listener stoped by an IO error");
				e.printStackTrace();			
			}
		});
		listener.start();
		ByteBuffer receptionBuffer;
		while (true) {
			// After a send the position equals the limit, so flipping again rewinds to the full
			// packet for each retry. On the first pass, the flip ends the writing of headers and
			// lines.
			packet.flip();
			dc.send(packet, server);

			receptionBuffer = queue.poll(300, TimeUnit.MILLISECONDS);
			if (receptionBuffer == null) {
				System.out.println("Receiving timeout... retry sending!");
			} else {
				break;
			}
		}
		receptionBuffer.flip();
		CharBuffer cb = utf8.decode(receptionBuffer);
		System.out.println(cb);
		// A blocked receive then throws ClosedByInterruptException, which also closes the channel,
		// or a blocked put throws InterruptedException; either way the listener ends.
		listener.interrupt();
	}
}
