/*
 * Connects to a TCP server, sends the single ASCII line "Hello!", prints the one line it gets back
 * and closes the socket.
 */
package fr.garraria.net.tcp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class ByteSender {

	public static void idiotClient(String serverName, int port) throws IOException{
		Socket s = new Socket(serverName, port);
		System.out.println("Connexion established between " + s.getLocalSocketAddress() + " and " + s.getRemoteSocketAddress());

		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "ASCII"));
		bw.write("Hello!");
		bw.newLine();
		// Without this flush the line would stay in the writer's buffer, and the readLine below
		// could wait for a reply to a line that was never sent.
		bw.flush();
		BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), "ASCII"));
		String line = br.readLine();
		System.out.println("Received data : " +line);
		s.close();
	}

	public static void main(String [] args) throws NumberFormatException, UnknownHostException, IOException {
		// args[0] is the host and args[1] the port.
		idiotClient(args[0], Integer.parseInt(args[1]));
	}
}
