/*
 * Sends each long read from standard input to the server as 8 bytes, then reads and prints up to
 * 100 longs in reply before reading the next input value; it stops as soon as the server sends
 * fewer than 8 bytes.
 */
package fr.garraria.net.tcp;

import fr.garraria.net.udp.Converter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Scanner;

public class LongSerieClient {

	public static void main(String[] args) throws UnknownHostException, IOException {
		int port = Integer.parseInt(args[1]);
		@SuppressWarnings("resource")
		Socket s = new Socket(args[0], port);

		Scanner sc = new Scanner(System.in);
		InputStream is = s.getInputStream();
		OutputStream os = s.getOutputStream();
		// One 8-byte buffer serves both to encode the outgoing long and to receive each reply,
		// which works because the send completes before any read.
		byte[] buffer = new byte[Long.BYTES];
		int nb = 0;
		while (sc.hasNextLong()) {
			long l = sc.nextLong();
			Converter.longToByteArray(l, buffer);
			System.out.println("I send " + l + " it to the server");
			os.write(buffer);
			System.out.println("And I now wait for responses...");

			for (int i = 0; i < 100; ++i) {
				// readNBytes blocks until 8 bytes have arrived or the stream ends, so a count
				// below 8 can only mean end of stream, possibly in the middle of a value.
				nb = is.readNBytes(buffer, 0, Long.BYTES);
			System.out.println(nb + " bytes read");
				if (nb < Long.BYTES) { // the server closed the connection
					return;
				}

				System.out.println(Converter.byteArrayToLong(buffer));
			}

		}

	}
}
