/*
 * Relays every client connection to one target host and port fixed at startup, using a pool of
 * maxThreads worker threads. Each worker accepts a connection, opens a socket to the target, runs
 * one forwarder thread per direction, waits for both, closes both sockets and accepts again.
 * Typing "Shutdown" or ending standard input closes the listening socket and all workers' sockets.
 */
package fr.garraria.net.tcp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;

public class TCPProxySimple {
	private final InetAddress targetInetAddress;
	private final int targetPort;
	private final int maxThreads;
	private final ServerSocket ss;
	private final PThread[] threadArray;

	/*
	 * 1) initial state pour un thread sin = un ServerSocket Ajouté au pool
	 * Aucune Socket en cours 2) enregistrer le sin = socket Accept d'une
	 * connexion du client 3) Une connexion : sout = new Socket(...) Lancer les
	 * deux forwarder
	 */

	private class PThread extends Thread {

		private class Forwarder extends Thread {
			private final InputStream in;
			private final OutputStream out;
			private final Socket sin;
			private final Socket sout;

			/**
			 * The streams are fetched here, so a socket that is already closed fails in process
			 * rather than in the new thread.
			 */
			public Forwarder(Socket sin, Socket sout) throws IOException {
				this.sin = sin;
				this.sout = sout;
				this.in = sin.getInputStream();
				this.out = sout.getOutputStream();
			}

			public void run() {
				byte[] buf = new byte[1024];
				int lu;
				try {
					while ((lu = in.read(buf)) != -1) {
						out.write(buf, 0, lu);
					}
					// Half-close: the peer learns this direction is finished while the other
					// direction keeps flowing.
					sout.shutdownOutput();

				} catch (IOException e) {
					// Closing both sockets also breaks the opposite forwarder's blocked read, so
					// process's joins both return.
					silentlyClose(sin);
					silentlyClose(sout);
				}
			}
		}

		private final Object lock = new Object();
		private boolean shutdown = false;
		private Socket sin;
		private Socket sout;

		public PThread() {
		}

		/**
		 * The interrupt ends the run loop at its next check, and closing the sockets unblocks the
		 * forwarders; the flag makes repeated calls do nothing.
		 */
		public void shutdown() {
			synchronized (lock) {
				if (!shutdown) {
					shutdown = true;
					this.interrupt();
					silentlyClose(sin);
					silentlyClose(sout);
				}
			}
		}

		private void process() throws IOException, InterruptedException {
			// sout is set under the lock so that a concurrent shutdown can close the target
			// connection as well.
			synchronized (lock) {
				sout = new Socket(targetInetAddress, targetPort);
			}
			Forwarder finout = new Forwarder(sin, sout);
			Forwarder foutin = new Forwarder(sout, sin);
			finout.start();
			foutin.start();
			// The worker waits for both directions, so each worker relays one client at a time.
			finout.join();
			foutin.join();

		}

		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {

				Socket s;
				try {
					// Only one thread waits in accept at a time
					synchronized (ss) {
						s = ss.accept();
					}
					synchronized (lock) {
						// A connection accepted after shutdown began is closed at once.
						if (shutdown) {
							silentlyClose(s);
							return;
						}
						sin = s;
						sout = null;
					}

				} catch (IOException e) {
					// accept fails once shutdownServer closes the listening socket; any accept
					// failure stops this worker and the whole server.
					shutdown();
					shutdownServer();
					return;
				}

				try {
					process();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {

				} finally {
					// Runs on every outcome; silentlyClose skips sout if connecting to the target
					// failed.
					silentlyClose(sin);
					silentlyClose(sout);
				}

			}
		}
	}

	private final Object serverLock = new Object();
	private boolean shutdownServer;

	public TCPProxySimple(int listeningPort, String targetHost, int targetPort, int maxThreads)
			throws IOException {
		this.maxThreads = maxThreads;
		this.ss = new ServerSocket(listeningPort); 
		this.threadArray = new PThread[maxThreads];
		// The target is resolved once, here; an unknown host fails construction before any worker
		// starts.
		this.targetInetAddress = InetAddress.getByName(targetHost);
		this.targetPort = targetPort;
	}

	private static void usage() {
		System.out.println(
				"java fr.garraria.tcp.TCPProxySimple listeningPort targetHost targetPort "
						+ "maxThreads");
	}

	public static void main(String[] args) throws NumberFormatException, IOException {

		if (args.length != 4) {
			usage();
			return;
		}

		TCPProxySimple server = new TCPProxySimple(Integer.parseInt(args[0]),
				args[1], Integer.parseInt(args[2]),
				Integer.parseInt(args[3]));
		// main returns after this; the non-daemon workers keep the JVM running.
		server.launch();

		Thread monitor = new Thread(new Runnable() {
			@Override
			public void run() {
				Scanner sc = null;
				try {
					sc = new Scanner(System.in);
					while (sc.hasNextLine()) {
						String s = sc.nextLine();
						if (s.equals("Shutdown")) {
							// Returning passes through the finally below, so both "Shutdown" and
							// end of input shut the server down.
							return;
						}
					}
				} finally {
					if (sc != null) {
						sc.close();
					}
					server.shutdownServer();
				}
			}
		});
		monitor.setDaemon(true);
		monitor.start();
	}

	public void launch() {
		synchronized (serverLock) {
			for (int i = 0; i < maxThreads; i++) {
				threadArray[i] = new PThread();
				threadArray[i].start(); 
			}
		}
	}

	private void silentlyClose(Closeable s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (IOException e) {
		}
	}

	public void shutdownServer() {
		synchronized (serverLock) {
			if (shutdownServer) {
				return;
			}
			shutdownServer = true;
		}
		// Closing the listening socket makes every worker's accept fail, which ends each worker's
		// loop.
		silentlyClose(ss);
		for (int i = 0; i < maxThreads; i++) {
			threadArray[i].shutdown();
		}
	} 
}
