/*
 * A blocking TCP server that binds a port and starts a fixed set of threads, each accepting one
 * client at a time and answering its requests until end of stream. A request is a big-endian int
 * count followed by that many strings, each sent as an int byte length plus UTF-8 bytes. The reply
 * joins the strings with commas and sends them back behind an int byte-length prefix. Every write
 * goes out in random-sized chunks with a pause between them, so clients must handle partial reads.
 * A truncated request or negative length raises IllegalStateException, which closes that
 * connection.
 */
package fr.garraria.net.tcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class ServerConcatenation {
	private static final int BUFFER_SIZE = 4_096;
	private static final long DELAY = 50;
	private final ServerSocketChannel sc;
	/**
	 * Every thread blocks in accept on the same server channel, so at most this many clients are
	 * served at once.
	 */
	private final int NB_THREADS = 20;
	private final Charset charsetUTF8 = Charset.forName("UTF-8");
	private final Random rand = new Random();

	private Charset charsetOutput = Charset.forName("UTF-8");

	public ServerConcatenation(int port) throws IOException {
		sc = ServerSocketChannel.open();
		sc.bind(new InetSocketAddress(port));
		System.out.println(getClass().getName() + " started on port " + port);
	}

	public void launch() throws IOException {
		for (int i = 0; i < NB_THREADS; i++) {
			new Thread(() -> {
					SocketChannel channel = null;
					while (true) {
						// Interruption is only checked between connections; a failing accept also
						// ends the thread.
						if (Thread.interrupted()) {
							return;
						}
						try {
							channel = sc.accept();
						} catch (IOException e) {
							return;
						}
						try {
							serve(channel);
						} catch (IOException e) {
							System.out.println("I/O Error while communicating with client ");
							e.printStackTrace();
						} catch (InterruptedException e) {
							return;
						} finally {
							// The client channel is closed after each connection, whether it ended
							// normally or with an error.
							silentlyClose(channel);
						}
					}
			}).start();
		}
	}

	private void silentlyClose(SocketChannel channel) {
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void readFully(ByteBuffer buffer, SocketChannel channel) throws IOException {
		while (buffer.hasRemaining()) {
			// End of stream before the buffer is full means a cut-off message; serve turns this
			// exception into closing the connection.
			if (channel.read(buffer) == -1)
				throw new IllegalStateException();
		}
	}

	// Sends the buffer in randomly sized chunks, pausing between each chunk
	private void writeFullyRandom(ByteBuffer buffer, SocketChannel channel) throws IOException, InterruptedException {
		while (buffer.hasRemaining()) {
			var oldLimit = buffer.limit();
			// Sets the limit to position plus a value from 1 to remaining; e.g. position 0 with 10
			// bytes left gives a limit from 1 to 10, and the loop sends the rest on later passes.
			buffer.limit(rand.nextInt(buffer.remaining()) + 1 + buffer.position());
			channel.write(buffer);
			buffer.limit(oldLimit);
			Thread.sleep(DELAY);
		}
	}

	private int readIntOrEOF(SocketChannel channel) throws IOException {
		var oneInt = ByteBuffer.allocate(Integer.BYTES);
		// A -1 on the first read marks a clean end between requests; if some bytes arrived,
		// readFully must complete the int or fail as truncated.
		if (channel.read(oneInt) == -1) {
			return -1;
		}
		readFully(oneInt, channel);
		oneInt.flip();
		return oneInt.getInt();
	}

	private int readInt(SocketChannel channel) throws IOException {
		var oneInt = ByteBuffer.allocate(Integer.BYTES);
		readFully(oneInt, channel);
		oneInt.flip();
		return oneInt.getInt();
	}
		
	private void writeInt(int n, SocketChannel channel) throws IOException, InterruptedException {
		var buffer = ByteBuffer.allocate(Integer.BYTES);
		buffer.putInt(n);
		buffer.flip();
		writeFullyRandom(buffer, channel);
	}

	private boolean processQuery(SocketChannel channel) throws IOException, InterruptedException {
		// A count of zero or below reads no strings and sends back an empty reply of length 0.
		int lines = readIntOrEOF(channel);
		if (lines == -1)
			return false;
		System.out.println("Processing new request for " + channel.getRemoteAddress());
		System.out.println("\tNb of strings : " + lines);
		List<String> list = new LinkedList<>();
		for (int i = 0; i < lines; i++) {
			String s = readLine(channel);
			System.out.println("\t\tString " + i + " : " + s);
			list.add(s);
		}
		String output = String.join(",", list);
		System.out.println("\tSending output : " + output);
		writeString(output, channel);
		return true;
	}

	private void writeString(String s, SocketChannel channel) throws IOException, InterruptedException {
		var buffer = charsetOutput.encode(s);
		// The prefix is the encoded byte count, not the character count of the string.
		writeInt(buffer.remaining(), channel);
		writeFullyRandom(buffer, channel);
	}

	private String readLine(SocketChannel channel) throws IOException {
		var size = readInt(channel);
		if (size < 0) {
			throw new IllegalStateException();
		}
		// Reads go through a buffer of at most BUFFER_SIZE bytes; e.g. size 10000 is read as 4096,
		// 4096, then 1808 bytes.
		var chunkSize = Math.min(size, BUFFER_SIZE);
		var bytes = new ByteArrayOutputStream(chunkSize);
		var buffer = ByteBuffer.allocate(chunkSize);
		var remaining = size;
		while (remaining > 0) {
			buffer.clear();
			buffer.limit(Math.min(remaining, buffer.capacity()));
			readFully(buffer, channel);
			buffer.flip();
			bytes.write(buffer.array(), 0, buffer.limit());
			remaining -= buffer.limit();
		}
		// Decoding only once all bytes are collected keeps multi-byte characters that span two
		// chunks intact.
		return charsetUTF8.decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
	}

	private void serve(SocketChannel channel) throws IOException, InterruptedException {
		SocketAddress sa = channel.getRemoteAddress();
		System.out.println("Accepted connection from : " + sa);
		while (true) {
			if (Thread.interrupted()) {
				return;
			}
			try {
				// Several requests can follow one another on the same connection until the client
				// closes it.
				if (processQuery(channel)) {
					continue;
				} else {
					return;
				}	
			} catch (IllegalStateException e) {
				System.out.println("Ill-formed request from client. Closing connection");
				return;
			}
		}
	}

	public static void usage() {
		System.out.println("Usage : ServerConcatenation port");
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			usage();
			return;
		}
		int port;
		boolean portTooLow, portTooHigh;
		try {
			port = Integer.valueOf(args[0]);
			// Ports below 1024 are refused, along with anything above the 16-bit maximum.
			portTooLow = port < 1024;
			portTooHigh = port > 65_535;
		} catch (NumberFormatException e) {
			System.out.println("Invalid port number : " + args[0]);
			return;
		}
		if (portTooLow || portTooHigh) {
			System.out.println("The port number must be between 1024 and 65535");
			return;
		}
		ServerConcatenation server;
		try {
			server = new ServerConcatenation(port);
		} catch (BindException e) {
			System.out.println("Server could not bind on " + port + "\nAnother server is probably running on this port.");
			return;
		}
		server.launch();
	}
}
