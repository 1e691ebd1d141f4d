/*
 * Runs an IPv4 multicast chat: it prints every network interface, joins the group address on the
 * named interface, and exchanges text lines over one DatagramChannel bound to the group port. A
 * reader thread prints each received datagram with its sender, decoded with the default charset.
 * The main thread sends each line from standard input to the group. When input ends, the
 * membership key from join is dropped and the reader is interrupted.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Iterator;
import java.util.Scanner;
import java.util.stream.Stream;

public class MulticastChat {

	public static void usage() {
		System.out.println("Usage : MulticastChat iface groupAdress port");
	}

	public static void main(String[] args) throws IOException {
		if(args.length != 3) {
			usage();
			return;
		}
		
		// Listing the interfaces helps pick a valid name for the first argument;
		// NetworkInterface.getByName returns null for an unknown name.
		Stream<NetworkInterface> streamNetworkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).stream();
		for(Iterator<NetworkInterface> iterator = streamNetworkInterfaces.iterator(); iterator.hasNext(); ) {
			 NetworkInterface net = iterator.next();
			 System.out.println(net);
		}
		
		NetworkInterface interf = NetworkInterface.getByName(args[0]);
		InetAddress groupInetAddress = InetAddress.getByName(args[1]);
		int groupPort = Integer.parseInt(args[2]);
		SocketAddress multicastSocketAddress = new InetSocketAddress(args[1], groupPort);
		
		DatagramChannel dc = DatagramChannel.open(StandardProtocolFamily.INET);
		// Set before bind so that several chat processes on one host can bind the same group port.
		dc.setOption(StandardSocketOptions.SO_REUSEADDR, true);
		// Binds the wildcard address on the group port, so datagrams sent to the group on that
		// port reach this channel.
		dc.bind(new InetSocketAddress(groupPort));
		// Outgoing multicast datagrams leave through the chosen interface instead of the system
		// default.
		dc.setOption(StandardSocketOptions.IP_MULTICAST_IF, interf);
		// Membership is per interface; datagrams sent to the group reach this socket only after
		// the join.
		MembershipKey key = dc.join(groupInetAddress, interf);
		
		Thread reader = new Thread(() -> {
			try {
				Charset readerCharset = Charset.defaultCharset();
				// Datagrams longer than 1024 bytes are cut to that size before decoding.
				ByteBuffer buff = ByteBuffer.allocate(1024);
				while(!Thread.interrupted()) {
					buff.clear();
					// receive returns the sender's address, printed as the prefix of each message.
					SocketAddress exp = dc.receive(buff);
					buff.flip();
					System.out.println(exp + " > " + readerCharset.decode(buff));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		
		reader.start();
		Scanner scan = new Scanner(System.in);
		Charset cs = Charset.defaultCharset();
		while(scan.hasNextLine()) {
			String line = scan.nextLine();
			dc.send(cs.encode(line), multicastSocketAddress);
		}
		
		// Leaves the group once standard input reaches end of stream. The interrupt closes the
		// channel, which ends the reader blocked in receive.
		key.drop();
		reader.interrupt();
	}
	
}
