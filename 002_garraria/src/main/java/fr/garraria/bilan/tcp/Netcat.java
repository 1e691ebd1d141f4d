/*
 * Connects to the host and port given on the command line and relays text both ways in UTF-8. One
 * thread copies standard input lines to the socket while another prints each line the server
 * sends. The two threads share only the socket and its streams. At end of input the writer
 * half-closes the output, so the server sees end of stream while replies can still arrive.
 */
package fr.garraria.bilan.tcp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Scanner;

public class Netcat {
	public static void main(String[] args) throws UnknownHostException, IOException {
		Charset charset = Charset.forName("UTF-8");
		String host;
		int port;

		try {
			host = args[0];
			port = Integer.parseInt(args[1]);
		} catch (Exception e) {
			System.out.println("Usage : host port");
			return;
		}

		// Client socket
		Socket s = new Socket(host, port);

		//Input and Output streams
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), charset));
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), charset));


		Runnable writer = new Runnable() {
			@Override
			public void run() {
				Scanner sc = new Scanner(System.in);
				while (sc.hasNextLine()) {
					try {
						String st = sc.nextLine();
						out.write(st);
						out.newLine();
						// Flushing after each line sends it at once instead of waiting for the
						// buffer to fill.
						out.flush();
					} catch (IOException e) {
						try {
							s.close();
						} catch (IOException e1) {
							// Ignored
						}
						sc.close();
						return;
					}
				}
				try {
					sc.close();
					// This is a half-close: the server reads end of stream, but the listener can
					// still receive its answer.
					s.shutdownOutput();
				} catch (IOException e1) {
					// Ignored
				}
				return;
			}
		};
		Runnable listener = new Runnable() {
			@Override
			public void run() {
				try {
					String st;
					while ((st = in.readLine()) != null) {
						System.out.println(st);
					}
				} catch (IOException e1) {
					
				}
				System.out.println("Connection closed on server side.");
				return;

			}
		};

		Thread listenerThread = new Thread(listener);
		Thread writerThread = new Thread(writer);
		// The writer is a daemon so the JVM can exit once the listener ends, even while the writer
		// is blocked reading standard input.
		writerThread.setDaemon(true);

		writerThread.start();
		listenerThread.start();		
	}
}
