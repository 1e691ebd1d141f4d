package fr.garraria.net.udp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;

/**
 * Sends one string in a single datagram, then waits for a single reply and prints it.
 */
public class ClientEchoUDP {
	
	public static void usage() {
		System.out.println("Usage : ClientEchoUDP host port string");		
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			usage();
			return;
		}
		String host;	
		int port;
		String content;
		try{
			host = args[0];
			port = Integer.valueOf(args[1]);
			content = args[2];
		}catch(NumberFormatException e){
			 usage();
			 return;
		}
		
		// The peer must use the same charset for the text to round-trip.
		Charset cs = Charset.defaultCharset();
		DatagramChannel sc = DatagramChannel.open();  
		sc.bind(null);//bind an acnonymous port (s'il n'est pas bind, la première action send le bindra sur un port anonym)
		
		SocketAddress dest = new InetSocketAddress(host, port);//créé une socketadresse = tuple adresse IP internet et port
		// hostname (ou IP)+port identifient vers où sont envoyés les données
		
		ByteBuffer sendBuffer = cs.encode(content);
		System.out.println("socket locale attachée :\nà l'adresse " + sc.getLocalAddress());
		sc.send(sendBuffer, dest);
		System.out.println(sendBuffer.limit() + " octets émis vers " + dest.toString());
				
		// receive silently drops bytes of a datagram beyond 1024.
		ByteBuffer recBuffer = ByteBuffer.allocate(1024);
		System.out.println("capacité de la zone de stockage : " + recBuffer.capacity());
		SocketAddress exp = sc.receive(recBuffer); // block until a packet is received
		// idéalement en mode non bloquant
		recBuffer.flip();
		System.out.println(recBuffer.limit() + " octets recus");
		System.out.println("contenant : " + cs.decode(recBuffer));   
		System.out.println("provenant : " + exp.toString());

	}
}
