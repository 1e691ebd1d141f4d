/*
 * Echoes UDP datagrams on each port of a range. Every port has its own non-blocking channel, all
 * registered with one selector, and each key carries an Info holding that port's buffer and the
 * last sender. A key alternates between read and write interest: doRead stores one datagram and
 * its sender, then switches to write, and doWrite sends it back, then switches to read. While a
 * reply is pending, further datagrams on that port stay in the socket.
 */
package fr.garraria.net.udp.nonblocking;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class ServerEchoNIOMultiPort {
	public static final int BUFFER_SIZE = 1024;

	private class Info {
		final ByteBuffer bb = ByteBuffer.allocateDirect(BUFFER_SIZE);
		SocketAddress exp;

		public ByteBuffer getByteBuffer() {
			return bb;
		}

		void setExp(SocketAddress exp) {
			this.exp = exp;
		}

		SocketAddress getExp() {
			return exp;
		}
	}

	/**
	 * Selector.open can throw IOException, which is why the constructor declares it.
	 */
	private final Selector selector = Selector.open();

	public ServerEchoNIOMultiPort() throws IOException {

	}

	/**
	 * A port that fails to open, for example one already bound, is reported and its channel
	 * closed; the other ports still open.
	 */
	public void addPort(int port) {
		DatagramChannel dc = null;
		try {
			dc = DatagramChannel.open();
			dc.configureBlocking(false);
			dc.bind(new InetSocketAddress(port));

			// Each channel gets its own Info, so ports never share a buffer or a sender.
			dc.register(selector, SelectionKey.OP_READ, new Info());

		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Could not open server on port " + port);
			if (dc != null) {
				try {
					dc.close();
				} catch (IOException ignored) {
				}
			}

		}
	}

	public void serve() throws IOException {
		// The same set object is reused on every pass.
		var selectedKeys = selector.selectedKeys();
		while (!Thread.interrupted()) {
			selector.select();
			for (var key : selectedKeys) {
				// isValid is checked first because the readiness tests throw on a cancelled key.
				if (key.isValid() && key.isWritable()) {
					doWrite(key);
				}
				if (key.isValid() && key.isReadable()) {
					doRead(key);
				}
			}
			// Processed keys are removed; otherwise select would not report them again.
			selectedKeys.clear();
		}
	}

	private void doRead(SelectionKey key) throws IOException {
		var dc = (DatagramChannel) key.channel();
		var info = (Info) key.attachment();

		// receive returns null when no datagram is waiting, and the key then stays in read mode.
		SocketAddress exp = dc.receive(info.getByteBuffer());

		if (exp != null) {
			// Flipping sets the echo range to the bytes received.
			info.getByteBuffer().flip();
			info.setExp(exp);
			key.interestOps(SelectionKey.OP_WRITE);
		}

	}

	private void doWrite(SelectionKey key) throws IOException {
		var dc = (DatagramChannel) key.channel();
		var info = (Info) key.attachment();
		var bb = info.getByteBuffer();

		dc.send(bb, info.getExp());

		// In non-blocking mode send transmits the whole datagram or nothing; bb, flipped once
		// in doRead, is sent whole at the next try.
		if (!bb.hasRemaining()) {
			bb.clear(); // on reinitialise le buffer
			info.setExp(null); // on reinitialise l'expediteur
			key.interestOps(SelectionKey.OP_READ); // on repasse en lecture
		}
	}

	public static void usage() {
		System.out.println("Usage : ServerEchoMultiPortUDP portMin portMax");
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			usage();
			return;
		}
		var server = new ServerEchoNIOMultiPort();

		int portMin = Integer.valueOf(args[0]);
		int portMax = Integer.valueOf(args[1]);
		// Both bounds are included.
		for(int port = portMin; port <= portMax;port++){
			server.addPort(port);
		}
		server.serve();
	}
}
