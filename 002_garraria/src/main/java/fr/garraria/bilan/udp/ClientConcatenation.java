/*
 * Sends standard input lines, up to the first empty line or end of input, to a UDP server in one
 * datagram, then prints the single reply decoded as UTF-8. Each line is encoded in ISO-8859-15 and
 * preceded by a 4-byte big-endian int taken from its buffer's capacity.
 */
package fr.garraria.bilan.udp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Scanner;

public class ClientConcatenation {
	private static final int MAX_BUFFER_SIZE = 8192;

	public static void main(String[] args) throws IOException {
		Charset iso885915 = Charset.forName("iso-8859-15");
		Charset utf8 = Charset.forName("utf-8");
		DatagramChannel dc = DatagramChannel.open();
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

		// Allows four header bytes per line plus each encoded buffer's capacity, the same amounts
		// the loop below writes.
		ByteBuffer packet = ByteBuffer.allocate(neededBytes + 4 * buffers.size());
		for (ByteBuffer bb : buffers) {
			packet.putInt(bb.capacity());
			packet.put(bb);
		}
		packet.flip();
		dc.send(packet, server);

		ByteBuffer rec = ByteBuffer.allocate(MAX_BUFFER_SIZE);
		// Blocks with no timeout, and a reply longer than 8192 bytes is cut to fit.
		dc.receive(rec);
		rec.flip();
		CharBuffer cb = utf8.decode(rec);
		System.out.println(cb);
	}
}
