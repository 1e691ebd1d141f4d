/*
 * Receives 8-byte big-endian longs over UDP and keeps a running sum per client address. A zero
 * operand closes that client's sum, which is sent back as one 8-byte long and then forgotten.
 * Packets of any other size are dropped without touching the sum.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Map;

public class ServerLongSumDummy {

	private static final int LONG_SIZE = Long.BYTES;
	private final DatagramChannel dc;
	private final Map<SocketAddress, Long> map;
	private final ByteBuffer buffer = ByteBuffer.allocate(LONG_SIZE);

	public ServerLongSumDummy(int port) throws IOException {
		dc = DatagramChannel.open();
		dc.bind(new InetSocketAddress(port));
		System.out.println("ServerLongSumDummy started on port " + port);
		map = new HashMap<>();
	}

	public void serve() throws IOException {
		while(true) {
			buffer.clear();
			SocketAddress client = dc.receive(buffer);
			buffer.flip();
			if(buffer.remaining() != LONG_SIZE) {
				System.out.println("ill-formed packet of size" + buffer.remaining() + " Dropped!");
				continue;
			}

			long operand = buffer.getLong();

			long sum = map.getOrDefault(client, 0L);
			sum += operand;
			map.put(client, sum);
			
			// Example: a client sending 3, 4 and then 0 receives 7. Removing the entry lets the
			// client's next value start a new sum from 0.
			if(operand == 0) {
				buffer.clear();
				buffer.putLong(sum);
				buffer.flip();
				dc.send(buffer, client);
				map.remove(client);
			}
		}
	}

	public static void usage() {
		System.out.println("Usage : ServerLongSumDummy port");
	}

	public static void main(String[] args) throws IOException {
		if(args.length != 1) {
			usage();
			return;
		}
		
		int port = Integer.valueOf(args[0]);
		
		ServerLongSumDummy server = new ServerLongSumDummy(port);
		server.serve();
	}
}
