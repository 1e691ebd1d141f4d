/*
 * For each client in turn, reads an 8-byte seed and sends back the 100 longs seed, seed+1, ...,
 * seed+99, each as 8 bytes, one per second, then closes the connection. A short seed or an I/O
 * error is printed and the server moves on to the next client.
 */
package fr.garraria.net.tcp;

import fr.garraria.net.udp.Converter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class LongSerieServer {
	private static final int SERIE_NUMBER = 100;
	private final ServerSocket ss;

	public LongSerieServer(int port) throws IOException {
		ss = new ServerSocket(port);
	}

	public void launch() throws IOException {
		while (true) {
			Socket s = ss.accept();
			try {
				InputStream is = s.getInputStream();
				// 13 bytes hold one long but not two: the first 8-byte write stays buffered, and
				// the second flushes the first before buffering itself, so each value leaves about
				// one second after it is written, and the last one leaves at the flush below.
				OutputStream os = new BufferedOutputStream(s.getOutputStream(), 13);
				byte[] input = new byte[Long.BYTES];
				byte[] output = new byte[Long.BYTES];

				int nbIn = is.readNBytes(input, 0, Long.BYTES);
				if (nbIn != Long.BYTES) {
					// Caught just below, so a short seed only drops this client.
					throw new IllegalArgumentException("I read less than 8 bytes " + nbIn);
				}
				long seed = Converter.byteArrayToLong(input);

				for (int i = 0; i < SERIE_NUMBER; ++i) {
					Converter.longToByteArray(seed + i, output);
					os.write(output);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				os.flush();

			} catch (IOException | IllegalArgumentException ioe) {
				ioe.printStackTrace();
			} finally {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		LongSerieServer server = new LongSerieServer(Integer.parseInt(args[0]));
		server.launch();
	}
}
