/*
 * Sends each line typed on standard input to a UDP server, encoded with the charset named on the
 * command line, and prints the decoded reply. A listener thread receives datagrams into fresh
 * 1024-byte buffers and hands them to the main thread through a bounded queue. The main thread
 * waits at most one second for each line's reply. A line made only of a dot ends the session,
 * after which the listener is interrupted and the channel closed.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ClientUpperCaseUDP {

	public static void usage() {
		System.out.println("Usage : ClientUpperCaseUDP host port charset");
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		if (args.length != 3) {
			usage();
			return;
		}

		String host = args[0];
		int port = Integer.valueOf(args[1]);
		Charset cs = Charset.forName(args[2]);

		SocketAddress serverAddress = new InetSocketAddress(host, port);
		DatagramChannel dc = DatagramChannel.open();
		dc.bind(null);
		Scanner scan = new Scanner(System.in);

		// Capacity 20: when full, put blocks the listener until the main thread polls. A reply
		// arriving after the one-second wait stays queued and is printed for the next line sent.
		BlockingQueue<ByteBuffer> queue = new ArrayBlockingQueue<>(20);

		Thread listener = new Thread(() -> {
			try {
				dc.connect(serverAddress); // this is done in order to receive events only from the server
				while (!Thread.interrupted()) {
					// A new buffer per datagram, because a buffer already queued may still be read
					// by the main thread.
					ByteBuffer received = ByteBuffer.allocate(1024);
					dc.receive(received);
					queue.put(received);
				}
			} catch (InterruptedException ie) {
				System.out.println("Listener thread was interrupted" + ie);
			} catch (ClosedByInterruptException cbie) {
				System.out.println("Listener thread was interrupted" + cbie);
			} catch (IOException ioe) {
				System.out.println("Listener thread closed due to IO/Error");
				ioe.printStackTrace();
			}
		});

		listener.start();

		while (scan.hasNextLine()) {
			String s = scan.nextLine();
			if(s.equals(".")) {
				break;
			}
			dc.send(cs.encode(s), serverAddress);
			ByteBuffer buff = queue.poll(1, TimeUnit.SECONDS);
			if(buff == null) {
				System.out.println("Server did not reply in time.");
				continue;
			}
			// receive leaves the position after the last byte; flip limits decoding to the bytes
			// actually received.
			buff.flip();
			System.out.println(cs.decode(buff));
		}

		listener.interrupt();
		dc.close();
		scan.close();
	}

}
