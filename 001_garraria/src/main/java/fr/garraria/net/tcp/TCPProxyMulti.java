/*
 * Runs a relay with a fixed pool of worker threads, each handling one client at a time. A client
 * first sends a header naming a destination, the worker answers with one status byte, connects
 * there and copies bytes both ways until both directions end. All workers share the listening
 * socket; each worker's sockets and relays are guarded by its own lock, so the console thread can
 * print statistics while connections run. Typing "Shutdown" or ending standard input closes the
 * listening socket and every worker's sockets.
 */
package fr.garraria.net.tcp;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;

public class TCPProxyMulti {

	private final int maxThreads;
	private final ServerSocket ss;
	/**
	 * Filled by launch; shutdownServer and printServerStats index every slot, so launch must run
	 * before them.
	 */
	private final PThread[] threadArray;

	private class PThread extends Thread {

		private class Forwarder extends Thread {
			private final InputStream in;
			private final OutputStream out;
			private final Socket sin;
			private final Socket sout;
			/**
			 * Written only by this forwarder's thread and read by the stats thread; volatile lets
			 * stats see a recent count without a lock.
			 */
			private volatile int flux;

			public Forwarder(Socket sin, Socket sout) throws IOException {
				this.sin = sin;
				this.sout = sout;
				this.in = sin.getInputStream();
				this.out = sout.getOutputStream();
				flux = 0;
			}

			public void run() {
				byte[] buf = new byte[1024];
				int lu;
				try {
					while ((lu = in.read(buf)) != -1) {
						out.write(buf, 0, lu);
						flux += lu;
					}
					// Half-close: the peer learns this direction is finished while the opposite
					// forwarder keeps copying.
					sout.shutdownOutput();

				} catch (IOException e) {
					// Closing both sockets also makes the opposite forwarder's blocked read fail,
					// so both threads end and the joins in process return.
					silentlyClose(sin);
					silentlyClose(sout);
				}
			}

			public int getFlux() {
				return flux;
			}

		}

		private final Object lock = new Object();
		private boolean shutdown = false;
		private Socket sin;
		private Socket sout;
		private Forwarder finout;
		private Forwarder foutin;

		public PThread() {
		}

		/**
		 * The interrupt stops the run loop at its next check, and closing the sockets unblocks
		 * reads in getTarget or the forwarders; the flag lets shutdownServer and the worker itself
		 * both call this.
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

		private InetSocketAddress getTarget() {
			InetSocketAddress addr = null;
			try {
				// The one-second timeout bounds the wait for the header; a timeout is an
				// IOException, so it leads to a null target and answer 1. Resetting to 0 keeps
				// relayed reads from timing out.
				sin.setSoTimeout(1000);
				DataInputStream din = new DataInputStream(sin.getInputStream());
				switch (din.read()) { // Value 0 if hostname, 4 if IPv4, 6 if IPv6
				case 0:
					// Example headers: host "ab" on port 80 is the bytes 0, 2, 'a', 'b', 0, 0, 0,
					// 80, since readInt is big-endian; an IPv4 target takes 9 bytes. End of stream
					// here masks to 255, and readFully then fails.
					int len = din.read() & 0xFF;
					byte[] hostNameArray = new byte[len];
					din.readFully(hostNameArray);
					String hostName = new String(hostNameArray, 0, len, "ASCII");
					int port = din.readInt();
					addr = new InetSocketAddress(InetAddress.getByName(hostName), port);
					break;
				case 4:
					byte[] inet4Array = new byte[4];
					din.readFully(inet4Array);
					port = din.readInt();
					addr = new InetSocketAddress(Inet4Address.getByAddress(inet4Array), port);
					break;
				case 6:
					byte[] inet6Array = new byte[16];
					din.readFully(inet6Array);
					port = din.readInt();
					addr = new InetSocketAddress(Inet6Address.getByAddress(inet6Array), port);
					break;
				default:
					addr = null;
					break;
				}
				sin.setSoTimeout(0);
			} catch (IOException e) {
				addr = null;
			}
			try {
				// Answer 0 if the target is accepted, 1 otherwise
				OutputStream out = sin.getOutputStream();
				if (addr != null) {
					out.write(0);
				} else {
					out.write(1);
				}  
  
				return addr;
			} catch (IOException e) {
				return null;
			}
		}

		private void process() throws IOException, InterruptedException {
			InetSocketAddress addr = getTarget();
			if (addr == null) {
				return;
			}
			// Publishing the target socket and both forwarders together under the lock keeps
			// printStats from seeing a half-built group.
			synchronized (lock) {
				sout = new Socket(addr.getAddress(), addr.getPort());
				finout = new Forwarder(sin, sout);
				foutin = new Forwarder(sout, sin);
			}
			finout.start();
			foutin.start();
			// Waiting for both directions keeps this worker busy, so at most maxThreads clients
			// are relayed at once.
			finout.join();
			foutin.join();
		}

		public void printStats(int i) {
			synchronized (lock) {
				// sin alone means the worker is still in the header phase. After a connection ends
				// its sockets stay set, so the worker shows [Done] until its next accept replaces
				// them.
				if (sin == null || sout == null || finout == null || foutin == null) {
					if (sin == null) {
						System.out.println("Thread " + i + " is idle.");
					} else {
						System.out.println("Thread " + i 
								+ " is initiating a connection from " + sin.getRemoteSocketAddress());
					}
				} else {
					String s = "[Active]";
					if (sin.isClosed() || sout.isClosed()) {
						s = "[Done]";
					}
					System.out.println("Thread " + i + " " + s 
							+ " is connected to " + sout.getRemoteSocketAddress()
							 + " from " + sin.getRemoteSocketAddress() 
							+ " with " + finout.getFlux()
							 + " bytes read and " + foutin.getFlux()
							 + " bytes written");
				}

			}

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
						finout = null;
						foutin = null;
					}

				} catch (IOException e) {
					// accept fails once shutdownServer closes the listening socket; any accept
					// failure also stops this worker and the whole server.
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
					// Runs on every outcome, including a rejected header where sout is still null,
					// which silentlyClose skips.
					silentlyClose(sin);
					silentlyClose(sout);
				}
			}
		}

	}

	private final Object serverLock = new Object();
	/**
	 * Guarded by serverLock, so the body of shutdownServer runs only once.
	 */
	private boolean shutdownServer;

	public TCPProxyMulti(int listeningPort, int maxThreads) throws IOException {
		this.maxThreads = maxThreads;
		ss = new ServerSocket(listeningPort);
		threadArray = new PThread[maxThreads];

	}

	private static void usage() {
		System.out.println("java fr.garraria.tcp.TCPProxyMulti listeningPort maxThreads");
	}

	public static void main(String[] args) throws NumberFormatException, IOException {
		if (args.length != 2) {
			usage();
			return;
		}
		TCPProxyMulti server = new TCPProxyMulti(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		// main returns after this; the non-daemon workers keep the JVM alive, while the daemon
		// monitor does not.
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
							// end of input shut the server down; other lines are ignored.
							return;
						}
						if (s.equals("Stats")) {
							server.printServerStats();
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
		// Filling the array under serverLock keeps printServerStats from meeting empty slots.
		synchronized (serverLock) {
			for (int i = 0; i < maxThreads; i++) {
				threadArray[i] = new PThread();
				threadArray[i].start(); 
			}
				
			System.out.println("Done");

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
		// Closing the listening socket makes the worker blocked in accept fail, and each other
		// worker fails on entering accept.
		silentlyClose(ss);
		for (int i = 0; i < maxThreads; i++) {
			threadArray[i].shutdown();
		}

	}

	public void printServerStats() {
		synchronized (serverLock) {
			if (shutdownServer) {
				System.out.println("Server is down !");
				return;
			}
			for (int i = 0; i < maxThreads; i++) {
				threadArray[i].printStats(i);
			}
		}
	}

}
