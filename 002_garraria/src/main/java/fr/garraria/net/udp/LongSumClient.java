/*
 * Reads longs from standard input and sends each to a sum server as its own 8-byte big-endian
 * datagram, encoded with Converter. A zero is sent like any other value, after which the client
 * waits for the 8-byte result and prints it. One DatagramPacket is shared by sending and
 * receiving, and the socket times out after 10 seconds.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Scanner;

public class LongSumClient {

	/**
	 * Milliseconds; when no reply comes in time, receive throws SocketTimeoutException, an
	 * IOException that ends main.
	 */
	private static final int TIMEOUT = 10_000;

	private final byte[] sendBuffer;
	private final byte[] receiveBuffer;

	private final DatagramSocket ds = new DatagramSocket();
	private final DatagramPacket dp;

	public LongSumClient(InetAddress server, int port) throws SocketException {
		sendBuffer = new byte[Long.BYTES];
		receiveBuffer = new byte[Long.BYTES];
		// Destination and initial buffer are set here; setData in sendOperand switches back to the
		// send bytes and resets the length to 8.
		this.dp = new DatagramPacket(sendBuffer, 0, sendBuffer.length, server, port);
		ds.setSoTimeout(TIMEOUT);
	}

	public void sendOperand(long value) throws IOException {
		Converter.longToByteArray(value, sendBuffer);
		dp.setData(sendBuffer);
		ds.send(dp);
	}

	public long receiveResult()
			throws IOException, IllegalArgumentException {
		// Switches the shared packet to the receive buffer and resets its length to 8 bytes.
		dp.setData(receiveBuffer);
		ds.receive(dp);
		// Rejects a reply whose received length is not 8 bytes, such as a 4-byte one.
		if (dp.getLength() != receiveBuffer.length) {
			throw new IOException(
					"Number of byte received incompatible with expected data: "
							+ dp.getLength());
		}
		return Converter.byteArrayToLong(receiveBuffer);
	}

	public static void usage() {
		System.out.println(
				"java fr.umlv.udp.LongSumClient <server> <serverPort>");
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			usage();
			System.exit(0);
		}
		InetAddress server = InetAddress.getByName(args[0]);
		int port = Integer.parseInt(args[1]);
		LongSumClient client = new LongSumClient(server, port);

		Scanner sc = new Scanner(System.in);
		// Stops at end of input or at the first token that is not a long.
		while (sc.hasNextLong()) {
			long l = sc.nextLong();
			client.sendOperand(l);
			// Zero ends a sum: input 3, 4, 0 sends three datagrams and then prints the server's
			// reply.
			if (l == 0) {
				System.out.println(client.receiveResult());
			}
		}

		System.out.println("Good bye!");
	}
}
