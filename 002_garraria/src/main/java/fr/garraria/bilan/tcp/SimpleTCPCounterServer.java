/*
 * TCP echo server run by a fixed pool of threads that share one listening socket. Each worker
 * accepts a client and sends back every byte it reads. Once the client half-closes, the worker
 * appends a count of the bytes received and half-closes in turn. A running total of bytes echoed
 * to all clients is kept across workers under a dedicated lock and printed after each chunk.
 */
package fr.garraria.bilan.tcp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SimpleTCPCounterServer {
	static final int BUFFER_SIZE = 4096;
	final ServerSocket ss;
	private final int maxThreads;
	
	/**
	 * Written only under lockTotalSentBytes; it is volatile so the unlocked read used for printing
	 * sees recent sums.
	 */
	private volatile int totalSentBytes = 0;
	private final Object lockTotalSentBytes = new Object();

	public SimpleTCPCounterServer(int port, int maxThreads) throws IOException {
		this.ss = new ServerSocket(port);
		this.maxThreads = maxThreads;
	}

	public void launch() {
		for (int i = 0; i < maxThreads; i++) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (!Thread.currentThread().isInterrupted()) {
						Socket s;
						try {
							// Only one worker at a time waits in accept on the shared socket.
							synchronized (ss) {
								s = ss.accept();
							}
						} catch (IOException e) {
							e.printStackTrace();
							// Closing the shared socket makes accept fail in every other worker
							// too, so the whole pool stops.
							silentlyClose(ss);
							return;
						}
						try {
							process(s);
						} catch (Exception e) {
						
						} finally {
							// Runs whether or not process threw, so each client socket is closed
							// before the worker accepts the next one.
							silentlyClose(s);
						}
					}					
				}
			}).start();
		}
	}

	void process(Socket client) throws IOException, InterruptedException {
		InputStream is = client.getInputStream();
		OutputStream os = client.getOutputStream();

		int n;
		int byteFromClient = 0;
		byte[] buffer = new byte[BUFFER_SIZE];

		// Loops until the client shuts its output. For example, 5000 bytes may arrive as chunks of
		// 4096 then 904, each echoed at once, and the reply then ends with "5000 bytes received".
		while ((n = is.read(buffer)) != -1) {		
			os.write(buffer, 0, n);
			incrementTotalSentBytes(n);
			System.out.println("Total sent bytes : " + totalSentBytes);
			byteFromClient += n;
		}

		String response = byteFromClient + " bytes received";
		os.write(response.getBytes("ASCII"));
		client.shutdownOutput();
	}
	
	private void incrementTotalSentBytes(int nb) {
		synchronized (lockTotalSentBytes) {
			totalSentBytes += nb;
		}
	}

	void silentlyClose(Closeable s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (IOException e) {
			// Catched without message : silently close
		}
	}
	
	static void usage() {
		System.out.println("java fr.garraria.bilan.tcp.SimpleTCPCounterServer listeningPort maxThreads");
	}

	public static void main(String[] args) throws NumberFormatException, IOException {
		if (args.length != 2) {
			usage();
			return;
		}
		SimpleTCPCounterServer server = new SimpleTCPCounterServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		server.launch();
	}
}
