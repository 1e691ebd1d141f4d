/*
 * Command-line UDP client that sends each typed line encoded in a chosen charset, behind a header
 * naming that charset, and prints the decoded reply. Both directions use the same layout: an int,
 * an ASCII charset name, then the text in that charset. Each send is followed by a blocking
 * receive on the same connected channel.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.Scanner;

public class ClientBetterUpperCaseUDP {

	/**
	 * Expects the buffer as left by receive, before any flip. Prints why and returns null when
	 * fewer than four bytes arrived, when the announced name length exceeds the bytes that follow,
	 * or when the charset is unknown.
	 */
	public static String processPacket(ByteBuffer bb) {
		bb.flip();
		System.out.println("\tReceived " + bb.remaining() + " bytes");
		if (bb.remaining() < Integer.BYTES) {
			System.out.println("\tInvalid packet size");
			return null;
		}
		int size = bb.getInt();
		System.out.println("\tSize of charset string : " + size);
		if (size > bb.remaining()) {
			System.out.println("\tInvalid size for the Charset string");
			return null;
		}
		int oldLimit = bb.limit();
		// Position is 4 after getInt, so a limit of size + 4 confines the ASCII decode to the
		// name: for "UTF-8" size is 5 and bytes 4 to 8 are decoded.
		bb.limit(size + Integer.BYTES); // the limit + starting of the
										// ByteBuffer must be <= oldLimit
		String charsetName = Charset.forName("ASCII").decode(bb).toString();
		System.out.println("\tCharset : " + charsetName);
		Charset cs;
		try {
			cs = Charset.forName(charsetName);
		} catch (Exception e) { // IllegalCharsetName, UnsupportedCharsetException
			System.out.println("\tInvalid or unavailable charset");
			return null;
		}
		// Restoring the original limit leaves the position just after the name, so the remaining
		// bytes decode as the message.
		bb.limit(oldLimit);
		return cs.decode(bb).toString();
	}

	private static ByteBuffer createPacket(String s, Charset cs, String name) {
		ByteBuffer csname = Charset.forName("ASCII").encode(name);
		ByteBuffer content = cs.encode(s);
		
		ByteBuffer packet = ByteBuffer.allocate(Integer.BYTES + csname.capacity() + content.capacity());
		packet.putInt(csname.capacity()).put(csname).put(content);
		packet.flip();
		return packet;
	}
	
	/**
	 * Flipping the shared header works on each call because the previous put moved its position up
	 * to its limit, so a new flip selects the same header bytes again.
	 */
	private static ByteBuffer createPacket(String s, Charset clientCharset, ByteBuffer header) {
		ByteBuffer content = clientCharset.encode(s);
		ByteBuffer packet = ByteBuffer.allocate(header.capacity() + content.capacity());
		header.flip();
		packet.put(header);
		packet.put(content);
		packet.flip();
		return packet;
	}
	
	public static void usage() {
		System.out.println("Usage : ClientBetterUpperCaseUDP host port charsetName");
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			usage();
			return;
		}
		String host = args[0];
		int port = Integer.valueOf(args[1]);
		Charset clientCharset = Charset.forName(args[2]);
		
		//make a common header for all the packets from a given client
		ByteBuffer encodedClientCharsetName =Charset.forName("ASCII").encode(args[2]);
		ByteBuffer clientHeader = ByteBuffer.allocate(Integer.BYTES+encodedClientCharsetName.capacity());
		clientHeader.putInt(encodedClientCharsetName.capacity()).put(encodedClientCharsetName);
		
		DatagramChannel dc = DatagramChannel.open();
		SocketAddress dest = new InetSocketAddress(host, port);
		// bind en connect sur le même port sur la même adresse 
		dc.connect(dest);
		Scanner scan = new Scanner(System.in);

		// One buffer is reused for every reply by clearing it before receive; a reply longer than
		// 1024 bytes is cut short.
		ByteBuffer buff = ByteBuffer.allocateDirect(1024);
		while (scan.hasNextLine()) {
			String line = scan.nextLine();
			ByteBuffer packet = createPacket(line, clientCharset, clientHeader);
			dc.send(packet, dest);

			buff.clear();
			// Blocks until a datagram arrives; no timeout is set, so a lost reply stalls the loop.
			dc.receive(buff);
			System.out.println(processPacket(buff));
		}
		scan.close();

	}
}
