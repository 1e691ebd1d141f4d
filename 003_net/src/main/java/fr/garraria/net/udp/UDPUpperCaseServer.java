/*
 * Answers each received UDP datagram with its text in upper case, sent back to the sender, until
 * the thread is interrupted; a reliability ratio makes it drop a random share of requests. main
 * reads the port, an optional charset name and ratio, then starts the loop.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Random;

public class UDPUpperCaseServer {

	private static final int MAX_BUFFER_SIZE = 4096;

	private final DatagramSocket ds;
	private final Charset charset;
	private double fiability;

	public UDPUpperCaseServer(int port, Charset charset, double fiability) throws SocketException {
		this.ds = new DatagramSocket(port);
		this.charset = charset;
		this.fiability = fiability;
	}

	public UDPUpperCaseServer(int port, Charset charset) throws SocketException{
		this(port, charset, 1.0);
	}

	public void launch() throws IOException{
		byte[] buffer = new byte[MAX_BUFFER_SIZE];
		DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
		Random rand = new Random(System.currentTimeMillis());
		while (!Thread.currentThread().isInterrupted()){// answer until the thread is interrupted
			// Restores the whole 4096-byte buffer; otherwise the length of the previous reply
			// would cap the next receive.
			dp.setData(buffer);
			ds.receive(dp);
			// With fiability 0.7, draws below 0.7 are answered, so about 70% of requests get a
			// reply; at 1.0 every one does.
			if (rand.nextDouble()<fiability){
				String received = new String(buffer, 0, dp.getLength(), charset);
				String toSend = received.toUpperCase();
				dp.setData(toSend.getBytes(charset));
				// The packet still holds the source address set by receive, so the reply goes
				// straight back to the client.
				ds.send(dp);
			} else System.out.println("I drop a packet!");
		}

		ds.close();
	}

	public static void usage(){
		System.out.println("java -jar UDPUpperCaseServer.jar <serverPort> [<charsetName>] [<fiability>]");
		System.out.println("\t where <fiability> is in [0.0 .. 1.0[");
	}

	public static void main(String[] args) throws IOException {
		if (args.length==0) {
			usage();
			System.exit(0);
		}
		int port = Integer.parseInt(args[0]);
		Charset charset = Charset.defaultCharset();
		if (args.length>1) {
			charset = Charset.forName(args[1]);
		}
		UDPUpperCaseServer server = null;
		if (args.length>2) {
			double fiab = Double.parseDouble(args[2]);
			if(fiab<0 || fiab>=1){
				usage();
				System.exit(0);
			}
			server = new UDPUpperCaseServer(port, charset, fiab);
		}
		else server = new UDPUpperCaseServer(port, charset);
		server.launch();
	}

}
