package fr.garraria.net.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SimpleProxy {

	private final ServerSocket serverSocket;
	private final String remoteHostServer;
	private final int remotePort;

	public SimpleProxy(int localPort, String remoteHostServer, int remotePort)
			throws IOException {
		/* Create local server socket */
		this.serverSocket = new ServerSocket(localPort);
		/* Create addr:port of the remote server */
		this.remoteHostServer = remoteHostServer;
		this.remotePort = remotePort;
	}

	public void launch() throws IOException {
		while (true) {
			Socket clientToProxySocket = serverSocket.accept();
			Socket proxyToServerSocket;
			try {
				proxyToServerSocket = new Socket(remoteHostServer,
					remotePort); // We opened an outgoing socket to write
									// to the given server
			} catch (IOException ioe) {
				ioe.printStackTrace();
				clientToProxySocket.close();
				continue;
			}

			// One thread per direction, so that neither side blocks the other
			Thread clientToProxy = new Thread(new StreamTransfer(
					clientToProxySocket, proxyToServerSocket, true));
			clientToProxy.start();

			Thread proxyToClient = new Thread(new StreamTransfer(
					proxyToServerSocket, clientToProxySocket));
			proxyToClient.start();

		}
	}

	public static void usage() {
		System.out
				.println("java fr.garraria.net.tcp.SimpleProxy <localPort> <remoteHostServer> <remotePort>");
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			usage();
			System.exit(0);
		}
		SimpleProxy proxy = new SimpleProxy(Integer.parseInt(args[0]),
				args[1], Integer.parseInt(args[2]));
		proxy.launch();
	}

	// Copies everything read from sIn to sOut, then shuts down the output of
	// sOut and closes sIn
	class StreamTransfer implements Runnable {

		private static final int BUFFER_SIZE = 4096;
		private final Socket sIn;
		private final Socket sOut;
		private final boolean log;

		public StreamTransfer(Socket sIn, Socket sOut, boolean log) {
			this.sIn = sIn;
			this.sOut = sOut;
			this.log = log;
		}

		public StreamTransfer(Socket sIn, Socket sOut) {
			this(sIn, sOut, false);
		}

		@Override
		public void run() {
			try {
				InputStream in = sIn.getInputStream();
				OutputStream out = sOut.getOutputStream();
				byte[] buf = new byte[BUFFER_SIZE];
				int nb;
				while ((nb = in.read(buf)) != -1) {
					if (log) { // Echo the transferred bytes
						System.out.write(buf, 0, nb);
					}
					out.write(buf, 0, nb);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} finally {
				try {
					sOut.shutdownOutput();
				} catch (IOException e) {
				}
				try {
					sIn.close();
				} catch (IOException e) {
				}
			}
		}

	}

}
