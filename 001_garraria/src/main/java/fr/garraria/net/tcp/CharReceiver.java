/*
 * Serves clients one at a time, forever: from each it reads one ASCII line, prints it, answers
 * with the line "You're welcome!" and closes the connection.
 */
package fr.garraria.net.tcp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class CharReceiver {
	
	public static void idiotServer(int serverPort) throws IOException{
		ServerSocket ss = new ServerSocket(serverPort);
		// The whole exchange runs on this one thread, so a client that never sends a line end
		// keeps every later client waiting in the accept queue.
		while(true){
			Socket s = ss.accept();
			try{
				BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), "ASCII"));
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "ASCII"));
				String line = br.readLine();
				System.out.println("Received: " + line);
				bw.write("You're welcome!");
				bw.newLine();
				bw.flush();
			}finally{
				// Closing the socket also closes both wrapped streams; a failure on close is
				// ignored so the loop can accept the next client.
				try{s.close();}catch(Exception e){};
			}
		}
	}
	public static void main(String [] args) throws IOException {
		idiotServer(Integer.parseInt(args[0]));
	}
}
