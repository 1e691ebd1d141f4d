/*
 * Runs a single-threaded UDP server that adds up long operands which clients send one datagram at
 * a time, keyed by client address and session id. serve blocks on each datagram, reads the leading
 * opcode and passes the rest of receiveBuffer to processRequest or processClean. A request
 * datagram holds session, position, total and value; every valid one is answered with an ACK, and
 * the one that completes its session is also answered with the SUM. A CLEAN drops that session's
 * state and is answered with an ACKCLEAN. Both handlers reuse the one sendBuffer, which works
 * because replies are built and sent one at a time.
 */
package fr.garraria.net.udp.servers;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public class ServerLongSum {
	/**
	 * Opcode bytes open every datagram; REQUEST and CLEAN are accepted from clients, while ACK,
	 * SUM and ACKCLEAN are only sent back.
	 */
	static final byte OPCODE_REQUEST = 1;
	static final byte OPCODE_ACK = 2;
	static final byte OPCODE_SUM = 3;
	static final byte OPCODE_CLEAN = 4;
	static final byte OPCODE_ACKCLEAN = 5;
	private final DatagramChannel dc;

	/**
	 * A request is 33 bytes; a datagram longer than this is cut short by receive, and the size
	 * checks then drop it.
	 */
	public static final int BUFFER_SIZE = 1024;

	/**
	 * Holds one session's state; the BitSet remembers which positions have arrived, so a resent
	 * operand is counted only once.
	 */
	static class SessionData {
		private final BitSet received;
		private long sum;
		private int nbOperands;
		private int nbReceived;

		public SessionData(int nbOperands) {
			this.received = new BitSet();
			this.nbOperands = nbOperands;
		}

		/**
		 * update the sessionData with value and pos
		 * 
		 * @param pos
		 * @param value
		 * @return true if all the requests have been received
		 */
		public boolean update(long pos, long value) {
			assert (pos >= 0 && pos < nbOperands);
			// The cast keeps every bit because processRequest only lets through 0 <= pos < total
			// <= Integer.MAX_VALUE.
			int posInt = (int) pos;
			if (!received.get(posInt)) {
				nbReceived++;
				sum += value;
				received.set(posInt);
			}
			// This is checked even for duplicates: with total 3, the packet for position 2 returns
			// true, and a repeat of it later adds nothing but returns true again, so the SUM is
			// sent again.
			if (nbReceived == nbOperands) {
				return true;
			}
			return false;
		}

		public long getTotal() {
			// Returns the operand count fixed when the session was created, not the number
			// received.
			return nbOperands;
		}

		public long getSum() {
			assert (nbReceived == nbOperands);
			return sum;
		}
	};

	private final ByteBuffer receiveBuffer;
	private final ByteBuffer sendBuffer;

	/**
	 * Outer key is the sender address and inner key the session id; entries are only removed by
	 * CLEAN, so finished sessions stay until cleaned.
	 */
	private final Map<InetSocketAddress, Map<Long, SessionData>> map;

	public ServerLongSum(int port) throws IOException {
		receiveBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		sendBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		map = new HashMap<>();
		dc = DatagramChannel.open();
		dc.bind(new InetSocketAddress(port));
		System.out.println("ServerLongSumUDP started on port " + port);
	}

	private void processRequest(InetSocketAddress client) throws IOException {
		// The opcode has already been read by serve, so a request body must be exactly four longs,
		// 32 bytes.
		if (receiveBuffer.remaining() != Long.BYTES * 4) {
			System.err.println("\t\tInvalid packet size");
			System.err.println("\t\tDropping packet");
			return;
		}
		long session = receiveBuffer.getLong();
		long pos = receiveBuffer.getLong();
		long total = receiveBuffer.getLong();
		long value = receiveBuffer.getLong();
		// For example, total 3 with pos 3 is rejected, and so is any total above
		// Integer.MAX_VALUE, because SessionData counts with ints.
		if (total <= 0 || total > Integer.MAX_VALUE || pos < 0 || pos >= total) {
			System.err.println("\t\tInvalid packet");
			System.err.println("\t\t\t session : " + session);
			System.err.println("\t\t\t pos : " + pos);
			System.err.println("\t\t\t total : " + total);
			System.err.println("\t\t\t value : " + value);
			System.err.println("\t\tDropping packet");
			return;
		}
		Map<Long, SessionData> clientMap = map.get(client);
		if (clientMap == null) {
			clientMap = new HashMap<>();
			map.put(client, clientMap);
		}
		SessionData sessionData = clientMap.get(session);
		if (sessionData == null) {
			sessionData = new SessionData((int) total);
			clientMap.put(session, sessionData);
		}
		// The first packet of a session fixes its total; later packets claiming another total are
		// dropped without an ACK.
		if (total != sessionData.getTotal()) {
			System.err.println("\t\tInvalid packet : the total changed");
			System.err.println("\t\t\t session : " + session);
			System.err.println("\t\t\t pos : " + pos);
			System.err.println("\t\t\t total : " + total);
			System.err.println("\t\t\t value : " + value);
			System.err.println("\t\tDropping packet");
			return;
		}

		boolean needToSendSum = sessionData.update(pos, value);
		// The ACK is sent for duplicates too, so a client whose ACK was lost gets another one when
		// it resends.
		sendACK(client, session, pos);
		if (needToSendSum) {
			sendSUM(client, session, sessionData.getSum());
		}
	}

	/**
	 * send a SUM on the dc channel
	 * 
	 * @param client
	 * @param session
	 *            session number
	 * @param sum
	 * @throws IOException
	 */
	private void sendSUM(InetSocketAddress client, long session, long sum) throws IOException {
		// clear then flip resets the shared buffer; the SUM reply is 1 + 8 + 8 = 17 bytes.
		sendBuffer.clear();
		sendBuffer.put(OPCODE_SUM).putLong(session).putLong(sum);
		sendBuffer.flip();
		dc.send(sendBuffer, client);
	}

	/**
	 * send an ACK on the dc channel
	 * 
	 * @param client
	 * @param session
	 *            session number
	 * @param pos
	 *            position number
	 * @throws IOException
	 */
	private void sendACK(InetSocketAddress client, long session, long pos) throws IOException {
		sendBuffer.clear();
		sendBuffer.put(OPCODE_ACK).putLong(session).putLong(pos);
		sendBuffer.flip();
		dc.send(sendBuffer, client);
	}

	/**
	 * send an ACKCLEAN on the dc channel
	 * 
	 * @param client
	 * @param session
	 *            session number
	 * @throws IOException
	 */
	private void sendACKCLEAN(InetSocketAddress client, long session) throws IOException {
		sendBuffer.clear();
		// ACKCLEAN is 9 bytes: the opcode and the session id.
		sendBuffer.put(OPCODE_ACKCLEAN).putLong(session);
		sendBuffer.flip();
		dc.send(sendBuffer, client);
	}

	public void serve() throws IOException {
		while (true) {
			// The interrupt flag is only checked between datagrams, since receive blocks until one
			// arrives.
			if (Thread.interrupted()) {
				return;
			}
			receiveBuffer.clear();
			InetSocketAddress client = (InetSocketAddress) dc.receive(receiveBuffer);
			System.out.println("	received " + receiveBuffer.position() + " bytes from " + client.toString());
			receiveBuffer.flip();
			// An empty datagram has no opcode to read.
			if (receiveBuffer.remaining() == 0) {
				System.err.println("		Invalid packet size");
				System.err.println("		Dropping packet");
				continue;
			}
			byte opCode = receiveBuffer.get();
			switch (opCode) {
			// clean request
			case OPCODE_CLEAN:
				processClean(client);
				break;

			// operand request
			case OPCODE_REQUEST:
				processRequest(client);
				break;

			default:
				System.err.println("		Invalid op code : " + opCode);
				System.err.println("		Dropping packet");
			}
		}
	}

	private void processClean(InetSocketAddress client) throws IOException {
		// A CLEAN body is exactly one long, so a CLEAN datagram is 9 bytes in all.
		if (receiveBuffer.remaining() != Long.BYTES) {
			System.err.println("\t\tInvalid packet size");
			System.err.println("\t\tDropping packet");
			return;
		}
		long session = receiveBuffer.getLong();
		Map<Long, SessionData> mapClient = map.get(client);
		if (mapClient != null) {
			mapClient.remove(session);
		}
		// The reply is sent even when the session was unknown, so a CLEAN resent after a lost
		// ACKCLEAN is still answered.
		sendACKCLEAN(client, session);
	}

	public static void usage() {
		System.out.println("Usage : ServerLongSum port");
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			usage();
			return;
		}

		// A non-numeric argument throws NumberFormatException here.
		int port = Integer.valueOf(args[0]);
		if (port < 1024 || port > 65535) {
			System.out.println("The port number must be between 1024 and 65535");
			return;
		}
		ServerLongSum server;
		try {
			server = new ServerLongSum(port);
		} catch (BindException e) {
			System.out.println("Server could not bind on " + port + "\nAnother server is probably running on this port.");
			return;
		}
		server.serve();
	}
}
