/*
 * Sends each line typed on standard input to the server as one datagram encoded in the chosen
 * charset, then waits up to two seconds for one reply, decodes it with the same charset and prints
 * it. One packet object serves both directions, its data array switched between the encoded line
 * and the receive buffer. If no reply arrives in time, a message is printed and the loop moves on
 * to the next line.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Scanner;

// TODO: implémenter la retransmission/temporisation

public class EncodedUDPClient {

	private static final int MAX_BUFFER_SIZE = 4096;
	
	private final DatagramSocket ds;
	private final InetAddress server;
	private final int port;
	private final Charset charset;
	
	public EncodedUDPClient(InetAddress server,int port, Charset charset) 
			throws SocketException{
		this.server = server;
		this.port = port;
		this.charset = charset;
		this.ds = new DatagramSocket();
	}
	
	public void launch() 
			throws IOException {
		byte[] buffer = new byte[MAX_BUFFER_SIZE];
		DatagramPacket dp = new DatagramPacket(buffer,
				buffer.length, 
				server,
				port);
		// Without this timeout, receive would block forever when a datagram is lost.
		ds.setSoTimeout(2000);
		Scanner sc = new Scanner(System.in);
		while (sc.hasNextLine()) {
			String line = sc.nextLine();
			dp.setData(line.getBytes(charset));
			ds.send(dp);
			// setData also resets the packet length to the full 4096-byte buffer, so the reply is
			// not cut to the length of the line just sent.
			dp.setData(buffer);
			try {
				ds.receive(dp);
				String response = new String(buffer, 
						0, 
						dp.getLength(),
						charset);
				System.out.println(response);
			} catch(SocketTimeoutException ste){
				System.out.println("It seems that a datagram has been lost");
				ste.printStackTrace();
			}
		}
		// Reached only once standard input has no more lines.
		ds.close();
	}
	
	public static void usage(){
		System.out.println("java fr.garraria.net.udp.EncodedUDPClient <server> <serverPort>" +
				" [<charsetName>]");
	}

	public static void main(String[] args) throws IOException {
		if(args.length<2){
			usage();
			System.exit(0);
		}
		InetAddress server = InetAddress.getByName(args[0]);
		int port =Integer.parseInt(args[1]);
		Charset charset = null;
		// With no third argument, the platform default charset is used, so client and server must
		// agree on it.
		if(args.length>=3){
			charset = Charset.forName(args[2]);
		} else {
			charset = Charset.defaultCharset();
		}
		EncodedUDPClient client = new EncodedUDPClient(server, port, charset);
		client.launch();
	}
	
}
