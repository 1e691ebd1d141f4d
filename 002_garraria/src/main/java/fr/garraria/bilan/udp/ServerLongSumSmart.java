/*
 * Runs a UDP server that adds up long values sent one per 16-byte datagram, each carrying the
 * packet count, the packet index and the value as big-endian fields. Per-sender progress lives in
 * a map from sender address to a ClientInfo that records which indexes arrived and their running
 * sum. Each accepted packet is acknowledged by echoing its index. Once every index has arrived the
 * sum is sent too, and again after each later accepted packet from that sender.
 */
package fr.garraria.bilan.udp;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerLongSumSmart {
	
	// server code
	
	// server will answer the client as soon as it has received all the packets
	// server is responsible for dropping duplicated packets
	
	private static final int INT_SIZE = Integer.BYTES;
	private static final int LONG_SIZE = Long.BYTES;
	private static final int REC_PACKET_SIZE = 2*INT_SIZE+LONG_SIZE;	// Integer.BYTES + Integer.BYTES + Long.Bytes = 4+4+8 = 16
	private static final int BYTE_SIZE = 1;
	/**
	 * Sized to hold either reply, since each send writes at most one long.
	 */
	private static final int SEND_PACKET_SIZE = BYTE_SIZE+LONG_SIZE;
	private final DatagramChannel dc;
	
	private static class ClientInfo {
		final int nbPackets;
		long sum;
		/**
		 * One bit per index; since update only sets bits below nbPackets, the cardinality reaches
		 * nbPackets exactly when every index has arrived.
		 */
		final BitSet received;
		
		public ClientInfo(int nbPackets) {
			sum = 0;
			received = new BitSet();
			this.nbPackets = nbPackets;
		}
		
		// ignores invalid or duplicated packets
		public void update(int index, long val) {
			// A duplicate leaves sum unchanged, so a retransmitted packet is never counted twice.
			if(index<0 || index>=nbPackets || received.get(index)) {
				return;
			}
			received.set(index);
			sum += val;
		}
		
		public long getSum() {
			return sum;
		}
		
		/**
		 * With nbPackets 3 and indexes 0, 2, 2, 1 arriving, this becomes true on the fourth
		 * packet, each distinct value added once.
		 */
		public boolean isFinished() {
			if(received.cardinality()==nbPackets) {
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	private final ByteBuffer buffRec = ByteBuffer.allocateDirect(REC_PACKET_SIZE);
	private final List<Charset> availableCharsets;
	private final Map<SocketAddress,ClientInfo> map;
	private final ByteBuffer buffSend = ByteBuffer.allocateDirect(SEND_PACKET_SIZE);
	
	public ServerLongSumSmart(int port) throws IOException {
		dc = DatagramChannel.open();
		dc.bind(new InetSocketAddress(port));
		System.out.println("ServerLongSumSmart started on port "+port);
		availableCharsets = new ArrayList<>();
		availableCharsets.addAll(Charset.availableCharsets().values());
		map = new HashMap<>();
	}
	
	public void serve() throws IOException {
		int nbPackets;
		int index;
		long val;
		
		while(!Thread.interrupted()) {
			buffRec.clear();
			SocketAddress exp = dc.receive(buffRec);
			// receive fills the 16-byte buffer completely only for a full request; any space left
			// means the datagram was shorter, and it is dropped without an ack.
			if(buffRec.hasRemaining()) {
				System.out.println("Received ill-formed packet (size = "+buffRec.position()+")\nDropping Packet");
				continue;
			}
			buffRec.flip(); // limit=received & position=0
			
			nbPackets = buffRec.getInt();
			index = buffRec.getInt();
			val = buffRec.getLong();
			
			System.out.println("Received packet ["+nbPackets+"|"+index+"|"+val+"] from "+exp);
			
			// Only the first packet from an address fixes nbPackets for that sender; later packets
			// reuse the stored ClientInfo.
			ClientInfo data = map.get(exp);
			if(data==null) {
				if(nbPackets<0) {
					System.out.println("\tInvalid number of packets. Packet dropped.");
					continue;
				}
				data = new ClientInfo(nbPackets);
			}
			// A packet dropped here returns before the put below, so a new sender gets no map
			// entry from it.
			if(index<0 || index>=nbPackets) {
				System.out.println("\tInvalid index. Packet dropped.");
				continue;
			}
			data.update(index,val);
			
			// The ack is sent even for a duplicate, so a client whose ack was lost can get it
			// again by resending.
			sendAck(index, exp);
			System.out.println("Send acknowledge for packet "+index+" to "+exp);
			
			if(data.isFinished()) {
				sendSum(data.getSum(), exp);
				System.out.println("Send sum "+data.getSum()+" to "+exp);
			}
			
			// Storing after processing registers a newly created ClientInfo; for a known sender it
			// puts back the same object.
			map.put(exp, data);
		}
	}
	
	/**
	 * The sum goes out as an 8-byte datagram while acks are 4 bytes, so the two replies differ in
	 * size.
	 */
	private void sendSum(long sum, SocketAddress exp) throws IOException {
		buffSend.clear();
		buffSend.putLong(sum);
		buffSend.flip();
		
		dc.send(buffSend, exp);
	}
	
	private void sendAck(int index, SocketAddress exp) throws IOException {
		// Both reply methods reuse buffSend; clear resets it so nothing from the previous reply is
		// resent.
		buffSend.clear();
		buffSend.putInt(index);
		buffSend.flip();
		
		dc.send(buffSend, exp);
	}
	
	/* main */
	
	public static void usage() {
		System.out.println("Usage : ServerLongSumSmart port");
	}
	
	public static void main(String[] args) throws IOException {
		// Only a port argument is accepted; non-numeric text or values outside 1024 to 65535 stop
		// main before binding.
		if(args.length!=1) {
			usage();
			return;
		}
		int port;
		boolean tooLow;
		boolean tooHigh;
		try {
			port = Integer.valueOf(args[0]);
			// reserved ports = [0-1023]
			tooLow = port<1024;
			tooHigh = port>65535;
		} catch(NumberFormatException e) {
			System.out.println("Invalid port number : "+args[0]);
			return;
		}
		if(tooLow || tooHigh) {
			System.out.println("The port number must be between 1024 and 65535");
			return;
		}
		ServerLongSumSmart server;
		try {
			server = new ServerLongSumSmart(port);			
		} catch(BindException e) {
			System.out.println("Server could not bind on "+port+"\nAnother server is probably running on this port.");
			return;
		}
		server.serve();
	}

}
