/*
 * Line-based client: one thread sends each standard input line to the server in the given charset,
 * and another prints each line the server sends back. When input ends, the writer half-closes the
 * socket so the server sees end of stream. The listener stops when the server closes its side or a
 * read fails.
 */
package fr.garraria.net.tcp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Scanner;

public class TCPUpperCaseClient {
	public static void main(String[] args) throws UnknownHostException, IOException{
		String host;
		int port;
		Charset charset;
		try{
			host=args[0];
			port=Integer.parseInt(args[1]);
			charset=Charset.forName(args[2]);
		}catch(Exception e){
			System.out.println("Usage : host port charset");
			return;
		}		
		
		final Socket s = new Socket(host,port);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),charset));
		final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(),charset));
		
		
		Runnable writer = new Runnable(){
			@Override
			public void run() {
				String st;
				Scanner sc = new Scanner(System.in);
				while(sc.hasNextLine()){
					try {
						st= sc.nextLine();
						out.write(st);
						out.newLine();
						// Flushes each line so it leaves the buffered writer at once instead of
						// when the buffer fills.
						out.flush();
					} catch (IOException e) {
						// A write failure closes the whole socket, which also makes the listener's
						// readLine fail and end.
						try {s.close();} catch (IOException e1) {}
						sc.close();
						return;
					}				
				}
				try {
					sc.close();
					s.shutdownOutput();		//condition de terminaison du serveur
				} catch (IOException e1) {}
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
				} catch (IOException e1) {}
				System.out.println("Connection closed on server side.");
			}
		};
		
		Thread listenerThread = new Thread(listener);
		Thread writerThread = new Thread(writer);
	
		
		// The writer is a daemon, so the JVM can exit once the non-daemon listener ends, even
		// while the writer is blocked on standard input.
		writerThread.setDaemon(true);
		writerThread.start();
		listenerThread.start();

	}
}
