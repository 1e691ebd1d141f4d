package fr.garraria.net.tcp.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Scanner;

public class LongSumClient {

	public static void main(String[] args) throws IOException {
		// Each request is the operand as 8 bytes; each reply is a 4-byte count followed by the
		// 8-byte sum.
		InetSocketAddress server = new InetSocketAddress(args[0],
				Integer.parseInt(args[1]));
		SocketChannel sc = SocketChannel.open(server);
		ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES + Long.BYTES);
		Scanner kbd = new Scanner(System.in);
		while (kbd.hasNextLong()) {
			long l = kbd.nextLong();
			bb.putLong(l);
			bb.flip();// Flip on the client side before sending
			sc.write(bb);
			bb.clear();// clear for preparing input
			int n = 0;
			// TCP may deliver the 12-byte reply in several reads, for example 6 then 6 when the
			// server lags. So keep reading until all 12 bytes are in.
			do {
				System.out
						.println("Waiting for the end of the server's response; n="
								+ n);
				int r = sc.read(bb);
				// The server closed the stream, so stop without printing a partial reply.
				if(r==-1)
					return;
				n += r;
			}
			while (n < Integer.BYTES + Long.BYTES);
			bb.flip(); // flip to prepare for output
			int nb = bb.getInt();
			long sum = bb.getLong();
			bb.clear(); // clear for the next input operation
			System.out.println("#op / total : " + nb + "/" + sum);
		}
		sc.close();
	}

}
