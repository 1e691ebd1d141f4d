package fr.garraria.net.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TCPClientByLine {	
	private static final int BUF_SIZE = 4096;
	private static final CharBuffer cb = CharBuffer.allocate(BUF_SIZE);
	/**
	 * '.' does not match line terminators, so a match ends at the first \n and keeps any \r\n.
	 */
	private static final Pattern linePattern = Pattern.compile(".*\r?\n");
	private static final Matcher lineMatcher = linePattern.matcher(cb);

	public static void usage() {
		System.out.println("Usage : TCPClient host port charset");
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			usage();
			return;
		}
		SocketAddress server = new InetSocketAddress(args[0], Integer.parseInt(args[1]));
		SocketChannel client = SocketChannel.open();
		client.connect(server);
		Charset charset = Charset.forName(args[2]);
		CharsetDecoder decoder = charset.newDecoder();
		ByteBuffer bb = ByteBuffer.allocate(BUF_SIZE);
		Scanner sc = new Scanner(System.in);
		while (sc.hasNextLine()) {
			String line = sc.nextLine();
			// Scanner.nextLine strips the line terminator, so it is added back for the server.
			ByteBuffer src = charset.encode(line + "\n");
			client.write(src);
			CharSequence resp = readLine(client, bb, cb, decoder);
			System.out.println(resp);
		}
		client.close();
	}

	/**
	 * cb stays in write mode between calls. It is flipped so that lineMatcher, which is bound to
	 * cb, sees the decoded characters. If no full line is found, the position and limit are
	 * restored.
	 */
	private static CharSequence nextLine(CharBuffer cb) {
		CharSequence cs = null;
		int pos = cb.position();
		int limit = cb.limit();
		cb.flip();
		lineMatcher.reset();
		if (lineMatcher.find()) {
			cs = lineMatcher.group();
			cb.position(lineMatcher.end());
			cb.compact();
		} else {
			cb.position(pos);
			cb.limit(limit);
		}
		return cs;
	}

	/**
	 * Reads until a whole line is decoded or the server closes the connection, and returns at most
	 * one line. A line longer than cb comes back in pieces of cb's size.
	 */
	private static CharSequence readLine(SocketChannel channel, ByteBuffer bb, CharBuffer cb, CharsetDecoder decoder)
			throws CharacterCodingException, IOException {
		CharSequence line = nextLine(cb);
		if (line != null) {
			return line;
		}
		// Bytes an earlier call left in bb are decoded before anything more is read.
		do {
			bb.flip();
			// endOfInput is false, so a multibyte sequence split across reads stays in bb, and
			// compact keeps it for the next read.
			CoderResult cr = decoder.decode(bb, cb, false);
			if (cr.isError()) {
				cr.throwException();
			}
			bb.compact();
			line = nextLine(cb);
			if (line != null) {
				return line;
			}
			if (!cb.hasRemaining()) {
				cb.flip();
				line = cb.toString();
				cb.clear();
				return line;
			}
		} while (channel.read(bb) != -1);
		return nextLine(cb);
	}

}
