package fr.garraria.net.udp;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;

public class ServerUpperCaseUDP {

	public static final int BUFFER_SIZE = 1024;
	private final DatagramChannel dc;
	private final ByteBuffer buff = ByteBuffer.allocateDirect(BUFFER_SIZE);
	private final Charset cs;

	public ServerUpperCaseUDP(int port, Charset cs) throws IOException {
		dc = DatagramChannel.open();
		dc.bind(new InetSocketAddress(port));
		this.cs = cs;
		System.out.println("ServerUpperCaseUDP started on port " + port + "with charset " + cs.name());
	}

	public void serve() throws IOException {
		// An interrupt during the blocking receive closes the channel and throws
		// ClosedByInterruptException.
		while(!Thread.interrupted()) {
			// Clearing before each receive gives the full 1024 bytes. A longer datagram is cut to
			// what fits, and the rest is dropped.
			buff.clear();
			// The channel is blocking, so this waits for a datagram and returns a non-null sender
			// address.
			SocketAddress exp = dc.receive(buff);					//Get the client's request
			System.out.println("\treceived " + buff.position() + " bytes from " + exp.toString());
			// Flip so decoding reads only the bytes just received, not the rest of the buffer.
			buff.flip();
			String content = cs.decode(buff).toString();			//Extract the request's content
			System.out.println("\t\tdecoded content : " + content);
			ByteBuffer buffSend = cs.encode(content.toUpperCase()); //Transform it into the asked case using the asked format
			System.out.println("\tsent " + buffSend.remaining() + " bytes from " + exp.toString());
			System.out.println("\t\tdecoded content : " + content.toUpperCase());
			dc.send(buffSend,exp);								//Send back the response
		}
	}

	public static void usage() {
		System.out.println("Usage : ServerUpperCaseUDP port charset");
	}

	public static void main(String[] args) throws IOException {

		if (args.length != 2) {
			usage();
			return;
		}

		int port;
		try {
			port = Integer.valueOf(args[0]);
			// Ports below 1024 are rejected.
			if (port < 1024 || port > 65535) {			//If port is valid, continue. Else, stop and exit.
				System.out.println("The port number must be between 1024 and 65535");
				return;
			}
		}
		catch (NumberFormatException e) {
			System.out.println("Invalid port number : " + args[0]);
			return;
		}

		Charset cs;
		try {
			cs = Charset.forName(args[1]);				//If cs is valid and usable, continue. Else, stop and exit.
		}
		catch(Exception e) {
			System.out.println("Charset " + args[1] + "is not a valid charset name or is unavailable on the JVM.");
			return;
		}

		ServerUpperCaseUDP server;
		try {
			server = new ServerUpperCaseUDP(port, cs);		//If server can bind, continue. Else, stop and exit.
		}
		catch (BindException e) {
			System.out.println("Server could not bind on " + port + "\nAnother server is probably running on this port.");
			return;
		}

		server.serve();
	}
}
