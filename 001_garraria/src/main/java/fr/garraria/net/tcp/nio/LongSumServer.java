package fr.garraria.net.tcp.nio;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * TCP sum server. Each client gets its own count and sum. Up to maxThreads clients are served at
 * once.
 */
public class LongSumServer {

	private final int maxThreads;
	private final ServerSocketChannel ssc;
	private boolean lag;

	/**
	 * 
	 * @param listeningPort
	 *            of this server
	 * @param maxThreads
	 *            available for processing clients
	 * @throws IOException
	 */
	public LongSumServer(int listeningPort, int maxThreads, boolean lag)
			throws IOException {
		this.maxThreads = maxThreads;
		this.ssc = ServerSocketChannel.open();
		ssc.bind(new InetSocketAddress(listeningPort));
		this.lag = lag;
	}

	public void launch() {
		System.out.println("Starting LongSumServer");
		for (int i = 0; i < maxThreads; i++) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (!Thread.currentThread().isInterrupted()) {
						SocketChannel sc;
						try {
							synchronized (ssc) {
								// The ServerSocketChannel is shared by all the
								// threads
								// Must protect the "accept"
								sc = ssc.accept();
							}
						} catch (IOException e) {
							// Closing the shared channel makes every other thread's accept fail
							// too, so all workers end.
							silentlyClose(ssc);
							return;
						}
						try {
							process(sc);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							silentlyClose(sc);
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Reads 8-byte operands and answers each with the count (int) and the running sum (long), 12
	 * bytes in all. A zero operand gets its reply and then ends the session.
	 */
	void process(SocketChannel sc) throws IOException {
		SocketAddress addr = sc.getRemoteAddress();
		System.out.println("Connected with " + addr);
		int nb = 0;
		long sum = 0;
		ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES + Long.BYTES); // 4 => int, 8 => long
		while (!Thread.currentThread().isInterrupted()) {
			int n = 0;
			bb.limit(Long.BYTES); // reads stop at the operand, later ones stay in the channel
			do {
				int r = sc.read(bb);
				System.out.println(r + " bytes read from " + addr);
				if (r == -1) { // end of stream
					sc.write(bb);
					return;
				}
				n += r;
			}

			while (n < Long.BYTES); // while a long has not been read
			bb.flip();// Read done, ready for treatment
			long op = bb.getLong();
			System.out
					.println("operand " + op + " read from " + addr);
			sum += op;
			nb++;
			bb.clear();
			bb.putInt(nb);
			bb.putLong(sum);
			bb.flip(); // Write mode for preparing sending

			System.out.println(bb.remaining() + " bytes ready to send to "
					+ addr);
			if(lag){
				// Lag mode sends the 12-byte reply as 6 bytes, waits 1 s, then sends the last 6.
				// This forces clients to reassemble partial reads.
				bb.limit(6);
				sc.write(bb);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Restore the flag so the loop condition sees the interrupt.
					Thread.currentThread().interrupt();
				}
				bb.limit(12);
			}
			sc.write(bb);
			System.out.println("Done.");
			bb.clear(); 
			if (op == 0) // a zero operand ends the session
				break;
		}
	}

	void silentlyClose(Closeable s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (IOException e) {
			// do nothing
		}
	}
	
	private static void usage(){
		System.out.println("listeningPort maxThreads [lag]");
	}

	public static void main(String[] args) throws NumberFormatException,
			IOException {
		if (args.length < 2) {
			usage();
			return;
		}
		boolean lag = false;
		// Any third argument turns lag on, whatever its value.
		if (args.length > 2)
			lag = true;
		LongSumServer server = new LongSumServer(Integer.parseInt(args[0]),
				Integer.parseInt(args[1]), lag);
		server.launch();
	}

}
