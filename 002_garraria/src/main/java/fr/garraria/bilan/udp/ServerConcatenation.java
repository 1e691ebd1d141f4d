/*
 * Runs a UDP server that reads a datagram of strings, each a 4-byte big-endian length followed by
 * that many ISO-8859-15 bytes. It joins the strings with commas and sends the UTF-8 encoding back
 * to the sender. The constructor binds the channel, then serve loops over one reused receive
 * buffer, handling one packet at a time. A packet that cannot be parsed gets no reply, and with
 * the drop flag set some valid replies are also withheld to mimic loss.
 */
package fr.garraria.bilan.udp;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.Random;

public class ServerConcatenation {
	
	// server code
	
	private static final int REC_BUFFER_SIZE = 4096;
	private static final float DROP_RATE = 0.5f;	// probability to drop the answer
	private final DatagramChannel dc;
	/**
	 * Datagrams longer than 4096 bytes lose their tail, since receive discards whatever does not
	 * fit in the buffer.
	 */
	private final ByteBuffer buffRec = ByteBuffer.allocateDirect(REC_BUFFER_SIZE);
	private final Charset charsetInput;
	private final Charset charsetOutput;
	private final boolean drop;
	private final Random rand;
	
	public ServerConcatenation(int port, boolean drop) throws IOException {
		charsetInput = Charset.forName("ISO-8859-15");
		charsetOutput = Charset.forName("UTF-8");
		this.drop = drop;
		rand = new Random();
		
		dc = DatagramChannel.open();
		dc.bind(new InetSocketAddress(port));
		System.out.println("ServerConcatenation started on port "+port);
		if(drop) {
			System.out.println("\tdrop rate of : "+DROP_RATE);			
		}
	}
	
	public void serve() throws IOException {
		
		while(!Thread.interrupted()) {
			
			buffRec.clear();
			SocketAddress exp = dc.receive(buffRec);
			buffRec.flip(); // limit=recept and position=0
			System.out.println("Received packet from "+exp+" of size "+buffRec.remaining());
			
			int size;
			String str;
			int oldLimit;
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			boolean error = false;	// packet is dropped if true
			
			// An empty datagram skips this loop and gets an empty reply. For the bytes 00 00 00 02
			// 'h' 'i' 00 00 00 01 'x' the loop runs twice and builds "hi,x".
			for(int i=1;buffRec.hasRemaining();i++) {
				if(!first) {
					sb.append(",");
				}
				else {
					first = false;
				}
				// A comma may already be appended at this point, which does not matter because any
				// error discards the whole reply.
				if(buffRec.remaining()<Integer.BYTES) {
					System.out.println("\tIll-formed packet (only + "+buffRec.remaining()+" bytes remaining should be at least "+Integer.BYTES+")");
					error = true;
					break;
				}
				size = buffRec.getInt();
				// The size must fit in what is left, so a header claiming more bytes than the
				// datagram holds stops parsing.
				if(size<0 || size>buffRec.remaining()) {
					System.out.println("\tInvalid size of "+size+" for string "+i);
					error = true;
					break;
				}
				System.out.println("\tString "+i+" of "+size+" bytes");
				
				// to be sure to read exactly size bytes
				
				oldLimit = buffRec.limit();
				// decode consumes every remaining byte, so the limit is narrowed to exactly size
				// bytes: with position 4 and size 2 the limit becomes 6. Restoring the old limit
				// afterwards exposes the next header, with position already past the string.
				buffRec.limit(buffRec.position()+size);
				str = charsetInput.decode(buffRec).toString();
				buffRec.limit(oldLimit);
				System.out.println("\tString "+i+" = "+str);
				sb.append(str);
			}
			
			if(error) {
				System.out.println("\tPacket dropped");
				continue;
			}
			
			// nextFloat returns a value in [0,1), so each valid reply is skipped with probability
			// DROP_RATE.
			if(drop && rand.nextFloat()<DROP_RATE) {
				System.out.println("Simulating the lost of the answer");
				continue;
			}
			
			dc.send(charsetOutput.encode(sb.toString()), exp);	// exp is the address from which the message was received
			System.out.println("\tSent reply to "+exp);
		}
	}
	
	/* main */
	
	public static void usage() {
		System.out.println("Usage : ServerConcatenation [-drop] port");
	}
	
	public static void main(String[] args) throws IOException {
		
		boolean drop = false;
		
		// Accepted forms are a lone port, or -drop followed by the port; -drop in second place is
		// rejected.
		if(args.length!=1 && args.length!=2) {
			usage();
			return;
		}
		else { //args.length==1 || args.length==2
			String portName;
			if(args.length==2) {
				if(!args[0].equals("-drop")) {
					usage();
					return;
				}
				else {
					drop = true;
					portName = args[1];
				}
			}
			else {	//args.length==1
				portName = args[0];
			}
			int port;
			boolean tooLow;
			boolean tooHigh;
			try {
				port = Integer.valueOf(portName);
				// reserved ports = [0-1023]
				tooLow = port<1024;
				tooHigh = port>65535;
			} catch(NumberFormatException e) {
				System.out.println("Invalid port number : "+portName);
				return;
			}
			if(tooLow || tooHigh) {
				System.out.println("The port number must be between 1024 and 65535");
				return;
			}
			ServerConcatenation server;
			try {
				server = new ServerConcatenation(port,drop);			
			} catch(BindException e) {
				System.out.println("Server could not bind on "+port+"\nAnother server is probably running on this port.");
				return;
			}
			server.serve();
		}
	}
}
