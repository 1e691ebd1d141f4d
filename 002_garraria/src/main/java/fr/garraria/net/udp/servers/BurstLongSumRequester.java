package fr.garraria.net.udp.servers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Client of ServerLongSum. Every operand of every unfinished session that has no ACK yet is sent
 * at once, then replies are read for TIMEOUT ms; the burst is repeated until each session has its
 * SUM. Each finished session is then cleaned: CLEAN is sent again on each timeout until its
 * ACKCLEAN.
 */
public class BurstLongSumRequester {
	private static final long TIMEOUT = 300;

	private final InetSocketAddress server;
	private final ByteBuffer sendBuffer = ByteBuffer.allocate(1 + 4 * Long.BYTES);
	private final BlockingQueue<ByteBuffer> receiveQueue = new LinkedBlockingQueue<>();
	private DatagramChannel dc;
	private Thread listener;
	private long nextSession;

	public BurstLongSumRequester(InetSocketAddress server) {
		this.server = server;
	}

	/**
	 * Opens the channel on a free local port and starts the thread that hands every datagram to
	 * the queue.
	 */
	public void open() throws IOException {
		dc = DatagramChannel.open();
		dc.bind(null);
		listener = new Thread(() -> {
			try {
				while (!Thread.interrupted()) {
					ByteBuffer buff = ByteBuffer.allocate(ServerLongSum.BUFFER_SIZE);
					dc.receive(buff);
					receiveQueue.put(buff);
				}
			} catch (InterruptedException | ClosedChannelException e) {
				// close() ends the listener
			} catch (IOException e) {
				System.out.println("Listener thread closed due to IO/Error");
				e.printStackTrace();
			}
		});
		listener.start();
	}

	public long request(List<Long> operands) throws IOException, InterruptedException {
		@SuppressWarnings("unchecked")
		List<Long>[] lists = new List[] { operands };
		return requestMulti(lists)[0];
	}

	/**
	 * One session per list, all in flight together; the sums come back in the lists' order.
	 */
	public Long[] requestMulti(List<Long>[] lists) throws IOException, InterruptedException {
		Map<Long, Integer> indexOfSession = new HashMap<>();
		long[] sessions = new long[lists.length];
		BitSet[] acked = new BitSet[lists.length];
		Long[] sums = new Long[lists.length];
		for (int i = 0; i < lists.length; i++) {
			sessions[i] = nextSession++;
			indexOfSession.put(sessions[i], i);
			acked[i] = new BitSet();
		}

		int missing = lists.length;
		while (missing > 0) {
			for (int i = 0; i < lists.length; i++) {
				for (int pos = 0; sums[i] == null && pos < lists[i].size(); pos++) {
					if (!acked[i].get(pos)) {
						send(ServerLongSum.OPCODE_REQUEST, sessions[i], pos, lists[i].size(), lists[i].get(pos));
					}
				}
			}
			long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TIMEOUT);
			ByteBuffer reply;
			while (missing > 0 && (reply = poll(deadline)) != null) {
				// ACK and SUM are both an opcode and two longs
				if (reply.remaining() != 1 + 2 * Long.BYTES) {
					continue;
				}
				byte opcode = reply.get();
				Integer i = indexOfSession.get(reply.getLong());
				if (i == null || sums[i] != null) {
					continue;
				}
				if (opcode == ServerLongSum.OPCODE_ACK) {
					acked[i].set((int) reply.getLong());
				} else if (opcode == ServerLongSum.OPCODE_SUM) {
					sums[i] = reply.getLong();
					missing--;
				}
			}
		}

		BitSet cleaned = new BitSet(lists.length);
		while (cleaned.cardinality() < lists.length) {
			for (int i = cleaned.nextClearBit(0); i < lists.length; i = cleaned.nextClearBit(i + 1)) {
				send(ServerLongSum.OPCODE_CLEAN, sessions[i]);
			}
			long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TIMEOUT);
			ByteBuffer reply;
			while (cleaned.cardinality() < lists.length && (reply = poll(deadline)) != null) {
				if (reply.remaining() != 1 + Long.BYTES || reply.get() != ServerLongSum.OPCODE_ACKCLEAN) {
					continue;
				}
				Integer i = indexOfSession.get(reply.getLong());
				if (i != null) {
					cleaned.set(i);
				}
			}
		}
		return sums;
	}

	/**
	 * The next datagram received, flipped, or null once the deadline has passed.
	 */
	private ByteBuffer poll(long deadline) throws InterruptedException {
		ByteBuffer reply = receiveQueue.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
		if (reply != null) {
			reply.flip();
		}
		return reply;
	}

	private void send(byte opcode, long... fields) throws IOException {
		sendBuffer.clear();
		sendBuffer.put(opcode);
		for (long field : fields) {
			sendBuffer.putLong(field);
		}
		sendBuffer.flip();
		dc.send(sendBuffer, server);
	}

	public void close() throws IOException {
		listener.interrupt();
		dc.close();
	}
}
