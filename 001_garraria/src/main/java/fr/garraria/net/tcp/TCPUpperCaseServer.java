package fr.garraria.net.tcp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Server receiving lines from clients and sending them back transformed in
 * upper case.
 * 
 * The client can send many lines, until it sends a line ending with
 * {@link TCPUpperCaseServer#END_SIGN}. <br/>
 * Depending on the launch method, clients are served one after the other or
 * each in a different thread.
 */

public class TCPUpperCaseServer {

	/**
	 * Read timeout for a connexion
	 */
	private static final int TIMEOUT = 100000;

	/**
	 * {@link ServerSocket} associated to the {@link TCPUpperCaseServer}
	 */
	final ServerSocket serverSocket;

	/**
	 * The charset (coding format) used for String / byte translation
	 */
	private final Charset charset;

	/**
	 * Maximal number (strictly) treated with a thread. (Bounded)
	 */
	private final int maxClient;

	/**
	 * Monitor to achieve safe exclusion
	 */
	private final Object monitor = new Object();

	/**
	 * Word signifying the end of reading
	 */
	private static final String END_SIGN = ".";

	/**
	 * List of client to handle them if we want to shutdown the server
	 */
	final Set<Socket> clientSet = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Constructor
	 * 
	 * @param maxClient
	 *            : maximal number of threads used
	 * @param listeningPort
	 *            : the port listened by the server
	 * @param charsetName
	 *            : name of the charset used
	 * @throws IOException
	 */
	public TCPUpperCaseServer(int maxClient, int listeningPort, String charsetName) throws IOException {
		this.serverSocket = new ServerSocket(listeningPort);
		this.charset = Charset.forName(charsetName);
		this.maxClient = maxClient;
	}

	/**
	 * Reads the input stream of the {@link Socket} <code>client</code> and
	 * writes the received text in upper case in its output stream
	 * 
	 * @param client
	 */
	void serve(Socket client) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), this.charset));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(client.getOutputStream(), this.charset));

			String line = null;
			// Read timeout of 100000 ms: a client silent that long makes readLine throw
			// SocketTimeoutException, which is caught below as an IOException and leads to the
			// socket being closed.
			client.setSoTimeout(TIMEOUT);
			// The interrupt flag is only checked between lines; a thread blocked in readLine
			// leaves it only on data, timeout or socket close.
			while (!Thread.interrupted() && (line = reader.readLine()) != null) {

				System.out.println(client.getRemoteSocketAddress() + " send: " + line);
				String upperCaseLine = line.toUpperCase();
				writer.write(upperCaseLine);
				writer.newLine();
				writer.flush();
				// The upper-cased line is sent before the end sign is checked, so the client also
				// gets its last line back, e.g. "bye." returns as "BYE.".
				if (line.endsWith(END_SIGN)) { // The client has sent the end sign
					return;
				}
			}

		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			// Reached on every exit path (end sign, end of stream, timeout, I/O error), so the
			// client socket is always closed.
			System.err.println("Trying to close the connexion with " + client.getRemoteSocketAddress());
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	public void launchIterative() throws IOException {
		while (!Thread.interrupted()) {
			Socket client = this.serverSocket.accept();
			System.out.println("New client accepted : " + client.getRemoteSocketAddress());
			// Served on the accepting thread, so the next accept waits until this client is
			// finished.
			this.serve(client);

		}
	}

	public void launchConcurrentOnDemand() throws IOException {
		while (!Thread.interrupted()) {
			// Handle each client
			Socket client = this.serverSocket.accept();
			System.out.println("New client accepted : " + client.getRemoteSocketAddress());

			// Create the new thread
			Thread clientThread = new Thread(new Runnable() {

				@Override
				public void run() {
					TCPUpperCaseServer.this.serve(client);
				}
			});
			// run the thread
			clientThread.start();
		}
	}

	public void launchConcurrentOnDemandBounded() throws IOException {
		while (!Thread.interrupted()) {
			// Handle each client
			Socket client = this.serverSocket.accept();
			System.out.println("New client accepted : " + client.getRemoteSocketAddress());

			try {
				// Blocks while maxClient clients are registered, so at most maxClient serving
				// threads run at once.
				this.askForNewThread(client);
			} catch (InterruptedException e1) {
				return;
			}
			// Create the new thread
			Thread clientThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						TCPUpperCaseServer.this.serve(client);
					} finally {
						// Runs even if serve throws, so the slot is always released and the accept
						// loop cannot stay blocked by a finished client.
						TCPUpperCaseServer.this.decreaseThreadNumber(client);
					}
				}
			});
			// run the thread
			clientThread.start();
		}
	}

	/**
	 * Check the current thread number, and wait if there is not enough number to
	 * add a new thread
	 * 
	 * @throws InterruptedException
	 */
	void askForNewThread(Socket client) throws InterruptedException {
		synchronized (monitor) {
			// With maxClient = 3, the fourth client waits here until one of the first three is
			// removed.
			while (clientSet.size() >= maxClient) { // bound as maxClient - 1 at this precise moment, as we add the
													// current client
				monitor.wait();
			}
			clientSet.add(client);
		}
	}

	void decreaseThreadNumber(Socket client) {
		synchronized (monitor) {
			clientSet.remove(client);
			// One freed slot lets exactly one waiting accept loop add its client, so a single
			// wakeup is enough.
			monitor.notify();
		}
	}

	public void shutdown() throws IOException {
		// 1. Close the server socket
		try {
		// Closing the server socket makes a pending accept throw, ending the launch loop through
		// its IOException.
		this.serverSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 2. Shutdown all clients
		synchronized (clientSet) {
			for (Socket client : clientSet) {
				if (client != null) {
					System.out.println("Shuting down connexion with " + client.getRemoteSocketAddress());

					try {
						client.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	public void launchConcurrentThroughExecutor() throws IOException {
		// Initialize the executor
		ExecutorService executor = Executors.newFixedThreadPool(maxClient);

		try {
			while (!Thread.interrupted()) {
				// Handle each client
				Socket client = this.serverSocket.accept();
				System.out.println("New client accepted : " + client.getRemoteSocketAddress());

				try {
					// Clients are bounded here as well as by the pool size, so at most maxClient are
					// queued or running in the executor.
					this.askForNewThread(client);
				} catch (InterruptedException e1) {
					return;
				}

				// Run the client into the executor
				executor.submit(new Runnable() {

					@Override
					public void run() {
						try {
							TCPUpperCaseServer.this.serve(client);
						} finally {
							TCPUpperCaseServer.this.decreaseThreadNumber(client);
						}
					}
				});
			}
		} finally {
			// Every way out, a failed accept after shutdown included, lets the pool threads end.
			executor.shutdown();
		}
	}

	public void launchConcurrentFixedPrestartedPool() {
		// Initialize each thread
		for (int i = 0; i < maxClient; i++) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Give the client to the thread
					while (!Thread.interrupted()) {
						Socket client = null;
						// Accept is done under the server socket's lock, so one pool thread at a
						// time waits in accept.
						synchronized (TCPUpperCaseServer.this.serverSocket) {
							try {
								client = TCPUpperCaseServer.this.serverSocket.accept();
								System.out.println("New client accepted : " + client.getRemoteSocketAddress());
								clientSet.add(client);
							} catch (IOException e) {
								e.printStackTrace(System.err);
								// Any accept failure, including after shutdown closes the socket,
								// ends this worker thread.
								return;
							}
						}

						// Treat it
						try {
							TCPUpperCaseServer.this.serve(client);
						} finally {
							clientSet.remove(client);
						}
					}
				}
			}).start();

		}
	}

	public static void main(String[] args) throws IOException {

		// Arguments in order: maxClient, listening port, charset name.
		int maxClient = Integer.parseInt(args[0]);
		int listeningPort = Integer.parseInt(args[1]);
		TCPUpperCaseServer server = new TCPUpperCaseServer(maxClient, listeningPort, args[2]);

		/* Start the key word listener */
		Thread keyBoardListener = new Thread(new Runnable() {

			@Override
			public void run() {
				Scanner sc = new Scanner(System.in);

				while (sc.hasNextLine()) {
					String line = sc.nextLine();
					if ("stop".equals(line)) {
						System.out.println("OK, I'll try to stop the server...");
						try {
							server.shutdown();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			}

		});
		// Daemon, so this thread does not keep the JVM alive once the server loop returns.
		keyBoardListener.setDaemon(true);
		keyBoardListener.start();
		server.launchConcurrentOnDemandBounded();
	}
}
