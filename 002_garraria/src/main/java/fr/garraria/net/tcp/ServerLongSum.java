/*
 * Serves long-sum queries with a fixed set of worker threads, each accepting one connection and
 * answering its queries until the client closes it. A query is an int count followed by that many
 * longs, and the reply is their sum as one long. Replies are written in randomly sized pieces with
 * a pause between them. With the -bug option, the server may also close the connection while
 * replying. main checks the arguments and the port range before binding.
 */
package fr.garraria.net.tcp;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Random;

public class ServerLongSum {
	private static final long DELAY = 50L;
	/**
	 * Chance, checked before each write piece, that the connection is closed when drop is set.
	 */
	private static final float BUG_RATE = 0.3f;// 30% de bug

	private final ServerSocketChannel ssc;
	/**
	 * Number of worker threads started by launch; each serves one client at a time, so at most
	 * this many clients are served at once.
	 */
	private final int NB_THREADS = 20;
	private final Random rand = new Random();
	private final boolean drop;

	public ServerLongSum(int port, boolean drop) throws IOException {
		ssc = ServerSocketChannel.open();
		ssc.bind(new InetSocketAddress(port));
		System.out.println(this.getClass().getName() + " started on port " + port);
		this.drop = drop;
	}

	public void launch() throws IOException {
		for (int i = 0; i < NB_THREADS; i++) {
			final Thread t = new Thread(() -> {
				SocketChannel sc = null;
				while (!Thread.interrupted()) {
					try {
						// Un accept par thread
						synchronized (ssc) {
							sc = ssc.accept();
						}
					} catch (IOException e) {
						// A failing accept ends this worker thread for good.
						return;
					}
					try {
						serve(sc);
					} catch (IOException e) {
						System.out.println("I/O Error while communicating with client ");
					} catch (InterruptedException e) {
						return;
					} finally {
						// Closes each accepted channel however serve ends, before the worker loops
						// back to accept.
						silentlyClose(sc);
					}
				}
			});
			t.start();
		}
	}

	private void silentlyClose(SocketChannel sc) {
		if (sc != null) {
			try {
				sc.close();
			} catch (IOException e) {
			}
		}
	}

	private void readFully(ByteBuffer bb, SocketChannel sc) throws IOException {
		for (;;) {
			if (!bb.hasRemaining())
				return;
			if (sc.read(bb) == -1)
				throw new IllegalStateException();
		}
	}

	private void writeFullyRandom(ByteBuffer bb, SocketChannel sc) throws IOException, InterruptedException {
		// Simulation d'un serveur instable en panne ou jouant a cache cache avec le
		// client
		bb.flip();
		while (bb.hasRemaining()) {
			// Problems in 30% of the case
			if (drop && rand.nextFloat() < BUG_RATE) {
				System.out.println("Simulating a bug in the server and closing connection");
				sc.close();
			}
			int oldLimit = bb.limit();
			// The limit lets between 1 and all remaining bytes through, e.g. position 2 with 6
			// remaining gives nextInt 0..5 and a limit of 3..8, so 1 to 6 bytes are written.
			bb.limit(rand.nextInt(bb.remaining()) + 1 + bb.position());
			sc.write(bb);
			bb.limit(oldLimit);
			// An interrupt during this pause raises InterruptedException, which makes the worker
			// thread return.
			Thread.sleep(DELAY);
		}
	}

	private int readIntOrEOF(SocketChannel sc) throws IOException {
		ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
		// This first read tells a client that closed between queries (-1) apart from one cut off
		// mid-int, which readFully reports with IllegalStateException.
		if (sc.read(buff) == -1) {
			return -1;
		}
		readFully(buff, sc);
		buff.flip();
		return buff.getInt();
	}

	private int readInt(SocketChannel sc) throws IOException {
		ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
		readFully(buff, sc);
		buff.flip();
		return buff.getInt();
	}

	private void writeInt(int i, SocketChannel sc) throws IOException, InterruptedException {
		var buff = ByteBuffer.allocate(Integer.BYTES);
		buff.putInt(i);
		writeFullyRandom(buff, sc);
	}

	private boolean processQuery(SocketChannel sc) throws IOException, InterruptedException {
		int nbLong = readIntOrEOF(sc);

		if (nbLong == -1)
			// La connexion a ete fermee
			return false;

		System.out.println("Processing new request for " + sc.getRemoteAddress());

		System.out.println("\tNb of long : " + nbLong);

		long l;
		long sum = 0;
		for (int i = 0; i < nbLong; i++) {
			l = readLong(sc);
			System.out.println("\t\tOperand " + i + " : " + l);
			// Uses Java long addition, so a sum beyond Long.MAX_VALUE wraps around.
			sum += l;
		}
		System.out.println("\tSending sum : " + sum);

		writeLong(sum, sc);
		return true;
	}

	private void writeLong(long sum, SocketChannel sc) throws IOException, InterruptedException {
		var buff = ByteBuffer.allocate(Long.BYTES);
		buff.putLong(sum);
		writeFullyRandom(buff, sc);
	}

	private long readLong(SocketChannel sc) throws IOException {
		ByteBuffer buff = ByteBuffer.allocate(Long.BYTES);
		readFully(buff, sc);
		buff.flip();
		return buff.getLong();
	}

	private void serve(SocketChannel sc) throws IOException, InterruptedException {
		SocketAddress client = sc.getRemoteAddress();
		System.out.println("Accepted connection from : " + client);
		while (!Thread.interrupted()) {
			try {
				if (!processQuery(sc)) {
					System.out.println("Connection closed by client : " + client);
					return;
				}
			} catch (IllegalStateException e) {
				System.out.println("Ill-formed request from client. Closing connection");
			}
		}
	}

	public static void usage() {
		System.out.println("Usage : ServerConcatenation port");
	}

	public static void main(String[] args) throws IOException {
		int port;
		String portName;
		boolean tooLow, tooHigh;
		boolean drop = false;
		// Accepts either "port" or "-bug port"; anything else prints usage and exits.
		if (args.length != 1 && args.length != 2) {
			usage();
			return;
		} else if (args.length == 2) {
			if (!args[0].equals("-bug")) {
				usage();
				return;
			} else {
				drop = true;
				portName = args[1];
			}
		} else {
			portName = args[0];
		}

		try {
			port = Integer.valueOf(portName);
			tooLow = port < 1024;
			tooHigh = port > 65535;
		} catch (NumberFormatException e) {
			System.out.println("Invalid port number : " + portName);
			return;
		}
		// Valid ports are 1024 to 65535 inclusive.
		if (tooLow | tooHigh) {
			System.out.println("The port number must be between 1024 and 65535");
			return;
		}
		ServerLongSum server;
		try {
			server = new ServerLongSum(port, drop);
		} catch (BindException e) {
			System.out.println("Server could not bind on " + port + "\nAnother server is probably running on this port.");
			return;
		}
		server.launch();

	}
}
