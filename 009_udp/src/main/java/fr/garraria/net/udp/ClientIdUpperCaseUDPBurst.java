/*
 * Sends each line of an input file to a UDP server as one datagram tagged with the line's index,
 * and writes the replies to an output file in index order. A sender thread resends every line
 * without a reply, once per timeout milliseconds. Meanwhile launch receives replies on the same
 * channel and marks their ids in the shared received BitSet, which both threads lock. Once every
 * id has a reply, launch interrupts the sender, closes the channel and writes the file.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientIdUpperCaseUDPBurst {
	private static Logger logger = Logger.getLogger(ClientIdUpperCaseUDPBurst.class.getName());
	static private final Charset UTF8 = Charset.forName("UTF8");
	static private final int BUFFER_SIZE = 1024;
	private final List<String> lines;
	private final int nbLines;
	private final String[] upperCaseLines;
	private final int timeout;
	private final String outFilename;
	private final InetSocketAddress serverAddress;
	private final DatagramChannel dc;
	/**
	 * Bit i is set once the reply for line i is stored. The sender reads it and the receiver
	 * writes it, always while holding its lock.
	 */
	private final BitSet received;
	private final ByteBuffer[] packets;

	
	private static void usage() {
		System.out.println("Usage : ClientIdUpperCaseUDPBurst in-filename out-filename timeout host port ");
	}
	
	private ClientIdUpperCaseUDPBurst(List<String> lines, int timeout, InetSocketAddress serverAddress, String outFilename) throws IOException {
		this.lines = lines;
		this.nbLines = this.lines.size();
		this.timeout = timeout;
		this.outFilename = outFilename;
		this.serverAddress = serverAddress;
		this.dc = DatagramChannel.open();
		dc.bind(null);
		received = new BitSet(nbLines);
		upperCaseLines = new String[nbLines];
		packets = new ByteBuffer[nbLines];

		// Each packet is the line id as a long followed by the UTF-8 encoded line
		for (int i=0;i<nbLines;i++) {
			var buffer = UTF8.encode(this.lines.get(i));
			packets[i] = ByteBuffer.allocate(Long.BYTES + buffer.remaining())
				.putLong(i)
				.put(buffer);
		}
	}
	
	private void senderThreadRun() {
		try {
			while(!Thread.interrupted()) {
				BitSet set;
                boolean done;
				synchronized(received) {
					// Sending from a snapshot keeps the lock free during the blocking sends.
					set = (BitSet) received.clone();
					done = true;
				}
				
				for (int i=0;i<lines.size();i++) {
					if (!set.get(i)) {
						var buffer = packets[i];
						// After the constructor's puts or the previous send, the position sits at
						// the packet's end. Flip rewinds it to 0 with the limit at the full
						// length, so the same buffer can be resent each round.
						buffer.flip();
						dc.send(buffer, serverAddress);
						done = false;
					}
				}
				// A pass with nothing left to send ends the thread. For an empty input file this
				// happens on the first pass.
				if(done) {
					return;
				}
				Thread.sleep(timeout);
			}
		} catch (InterruptedException | AsynchronousCloseException e) {
			return;			
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Sender thread stopped due to ", e);
			return;
		} finally{
			logger.info("Sender thread stopped.");
		}
	}
	
	private void launch() throws IOException {
		var t = new Thread(this::senderThreadRun);
		t.start();

		var receivedCount = 0;
		var buffer = ByteBuffer.allocate(BUFFER_SIZE);
		while(receivedCount != nbLines) {
			buffer.clear();
			dc.receive(buffer);
			logger.fine("Received a message.");
			buffer.flip();


			// Datagrams too short to hold the long id are dropped.
			if (buffer.remaining() < Long.BYTES) {
				continue;
			}

			var id = buffer.getLong();
			if (id < 0 || id >= nbLines) {
				continue;
			}

			// Duplicate replies caused by resends are skipped, so receivedCount counts distinct
			// ids. With 3 lines, replies 0,0,2,1 bring it to 1,1,2,3.
			synchronized (received) {
				if (received.get((int) id)) {
					continue;
				}
				received.set((int) id);
				receivedCount++;
			}			
			// getLong has advanced the buffer by 8 bytes, so only the text after the id is
			// decoded.
			upperCaseLines[(int) id] = UTF8.decode(buffer).toString();
		}
		
		t.interrupt();
		// Closing the channel also ends a send in progress in the sender thread with
		// AsynchronousCloseException.
		dc.close();
		
		Files.write(Paths.get(outFilename), Arrays.asList(upperCaseLines), UTF8, StandardOpenOption.CREATE,
				StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		if (args.length != 5) {
			usage();
			return;
		}

		var inFilename = args[0];
		var outFilename = args[1];
		// timeout is the number of milliseconds the sender sleeps between rounds.
		var timeout = Integer.valueOf(args[2]);
		var host = args[3];
		var port = Integer.valueOf(args[4]);
		InetSocketAddress serverAddress = new InetSocketAddress(host, port);

		// Read all lines of inFilename opened in UTF-8
		var lines = Files.readAllLines(Paths.get(inFilename), UTF8);
		var client = new ClientIdUpperCaseUDPBurst(lines, timeout, serverAddress, outFilename);
		client.launch();
	}

}
