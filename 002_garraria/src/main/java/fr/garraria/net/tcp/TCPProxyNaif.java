/*
 * Relays TCP connections: each client accepted on the listening port gets its own connection to
 * one fixed server, and bytes are copied both ways until each side ends its stream. A fixed number
 * of prestarted threads accept clients and serve one each at a time. Open client sockets are
 * tracked in clientSet, so shutdown can close the listening socket and every tracked client. main
 * reads maxClient, the listening port, and the server host and port. A "kill" line on standard
 * input triggers shutdown.
 */
package fr.garraria.net.tcp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TCPProxyNaif {
	private static final int TIMEOUT = 100000; // Times out after 100sec
	private static final int BUFFER_SIZE = 1024;
	public static final int DEFAULT_CLIENT_NBR = 5;
	private final ServerSocket serverSocket;
	private final SocketAddress server;
	private final int maxClient;
	private final Set<Socket> clientSet = new HashSet<>();
	private final ExecutorService executor;

	public TCPProxyNaif(int listeningPort, SocketAddress server) throws IOException {
		this(listeningPort, server, DEFAULT_CLIENT_NBR);
	}
	
	public TCPProxyNaif(int listeningPort, SocketAddress server, int maxClient) throws IOException {
		this.maxClient = maxClient;
		this.server = server;
		serverSocket = new ServerSocket(listeningPort);
		executor = Executors.newFixedThreadPool(maxClient);
	}

	/**
	 * Copies client-to-server bytes on the calling thread and server-to-client bytes on a new
	 * thread, then joins it so try-with-resources closes socketServer only after both directions
	 * end.
	 */
	void serve(Socket socketClient) throws IOException, InterruptedException {
		try (Socket socketServer = new Socket()) {
			socketServer.connect(server);
			var t = new Thread(() -> {
				relay(socketServer, socketClient);
			});
			t.start();
			relay(socketClient, socketServer);
			t.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void relay(Socket sIn, Socket sOut){
		try{
			InputStream in = sIn.getInputStream();
		OutputStream out = sOut.getOutputStream();
		byte[] buf = new byte[BUFFER_SIZE];
		int lu;
		while ((lu = in.read(buf)) != - 1) {
		    out.write(buf, 0, lu);
		}
		// Half-closing passes the end of stream on to the peer while the other direction can still
		// carry data.
		sOut.shutdownOutput();
		}catch(IOException e) {
			// On error both sockets are closed, which also makes the relay in the opposite
			// direction fail and end.
			silentlyClose(sIn);
			silentlyClose(sOut);
		}
		
	}// retransmet tous les octets recus sur sIn vers la sortie de sOut
	
	private void silentlyClose(Closeable s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (IOException e) {
			// Ignore
		}
	}

	public void launchConcurrentFixedPrestartedPool() {
		for(int i=0; i<maxClient; i++) {
			try {
			var t = new Thread(() -> {
				while (!Thread.interrupted()) {
					Socket client = null;
					// One thread at a time calls accept on the shared server socket.
					synchronized(serverSocket) {
						try {
							client = serverSocket.accept();
							System.out.println("New client accepted : " + client.getRemoteSocketAddress());
						} catch (IOException e1) {
							// parallel close
							e1.printStackTrace(System.err);
							// accept throws once shutdown has closed serverSocket, and this ends
							// the thread.
							return;
						}
					}
					synchronized(clientSet) {
						// shutdown closes serverSocket before taking this lock, so a client added
						// here is still open when shutdown's loop runs and gets closed by it.
						if(serverSocket.isClosed()) {
							return;
						}
						clientSet.add(client);
					}				
				
					try {
						// A read on the client socket now blocks for at most TIMEOUT ms (100 s)
						// before throwing SocketTimeoutException.
						client.setSoTimeout(TIMEOUT);
						serve(client);
					}catch(InterruptedException ie) {
						// Restores the interrupt flag before the thread ends.
						Thread.currentThread().interrupt();
						return;
					}catch(SocketTimeoutException ste) {
						System.err.println("Timeout connection with " + client.getRemoteSocketAddress());
					}catch(IOException ioe) {
						ioe.printStackTrace();
					}finally {
						System.err.println("Trying to close the connection with " + client.getRemoteSocketAddress());
						try {
							client.close();
						}catch(IOException close_ie) {
							
						}finally {
							// Removed in finally, so the set holds only clients still being
							// served.
							synchronized(clientSet) {
								clientSet.remove(client);
							}
						}
					}

				}
			    });
			    t.start();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}

	}

	
	public void shutdown() {
		try {
			serverSocket.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		synchronized(clientSet) {
			for(Socket client : clientSet) {
				if(client != null) {
					System.out.println("Shuting down connection with " +  client.getRemoteSocketAddress());
					try {
						client.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public static void main(String[] args) throws IOException, InterruptedException {
		int maxClient = Integer.parseInt(args[0]);
		int listeningPort = Integer.parseInt(args[1]);
		var server = new InetSocketAddress(args[2], Integer.parseInt(args[3]));
		var proxy = new TCPProxyNaif(listeningPort, server, maxClient);
		Thread kbdReader = new Thread(() -> {
			Scanner sc = new Scanner(System.in);
			System.out.println("Enter \"kill\" to kill the proxy");
			while(sc.hasNextLine()) {
				var line =  sc.nextLine();
				if("kill".equalsIgnoreCase(line)) {
					proxy.shutdown();
				}
			}
			System.out.println("Server shut down");
			sc.close();
		});
		// Daemon, so this keyboard reader alone does not keep the JVM running.
		kbdReader.setDaemon(true);
		kbdReader.start();
		proxy.launchConcurrentFixedPrestartedPool();
	}
}
