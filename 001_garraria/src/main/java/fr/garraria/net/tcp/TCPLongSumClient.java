/*
 * Sends the longs typed on standard input as 8-byte values until -1 or input that is not a long,
 * half-closes the connection, then reads one 8-byte reply and prints it as a long.
 */
package fr.garraria.net.tcp;

import fr.garraria.net.udp.Converter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Scanner;

public class TCPLongSumClient {

	public static void main(String[] args) throws NumberFormatException, UnknownHostException, IOException {
		int port = Integer.parseInt(args[1]);
		Socket s = new Socket(args[0], port);
		OutputStream os = s.getOutputStream();
		InputStream is = s.getInputStream();
		Scanner sc = new Scanner(System.in);
		byte[] buffer = new byte[Long.BYTES];

		while (sc.hasNextLong()) {
			// si l'utilisateur rentre -1 on arrete la boucle
			long l = sc.nextLong();
			if (l == -1) {
				// The -1 that ends input is never sent, so it cannot be part of the series.
				break;
			}
			Converter.longToByteArray(l, buffer);
			os.write(buffer);
		}

		s.shutdownOutput(); // Signal the end of the data to the server
		int nb = 0;
		do {
			// A read may return fewer bytes than asked; nb is the offset reached, for example
			// reads of 3 then 5 bytes fill the 8. A -1 before 8 bytes means the server closed
			// early.
			int r = is.read(buffer, nb, buffer.length - nb);
			if (r == -1) {
				System.out.println("Server answer was incomplete.");
				return;
			}
			nb += r;
		}while(nb < buffer.length);

		System.out.println("Server sent : " + Converter.byteArrayToLong(buffer));

	}

}
