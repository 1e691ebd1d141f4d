/*
 * Sends a list of longs to a UDP server one at a time in a stop-and-wait exchange and prints the
 * sum the server returns. Each request holds the total count, a sequence number and the value; a
 * 4-byte reply acknowledges a sequence and an 8-byte reply carries the sum. A listener thread
 * moves received datagrams into a one-slot queue that send polls with a 500 ms timeout, resending
 * on each timeout.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ClientLongSum {
	
	private static final int LONG_SIZE = 8;
	private static final int INT_SIZE = 4;
	private DatagramChannel dc;
	/**
	 * Capacity 1: the listener blocks on put until send has taken the previous reply.
	 */
	private final BlockingQueue<ByteBuffer> receiveQueue = new ArrayBlockingQueue<>(1);
	private final SocketAddress serverAddress;
	
	public ClientLongSum(SocketAddress serverAddress) throws IOException {
		this.serverAddress = serverAddress;
	}

	public void send(List<Long> list) throws InterruptedException, IOException {
		dc = DatagramChannel.open();
		dc.bind(null);
		Thread listener = new Thread(() -> {
			try {
				while (!Thread.interrupted()) {
					// Twelve bytes fit both reply sizes; send tells an ack from the sum by the
					// number of bytes received.
					ByteBuffer buff = ByteBuffer.allocate(INT_SIZE + LONG_SIZE); //int + long
					dc.receive(buff); // inefficient
					receiveQueue.put(buff);
				}
				System.out.println("Listener thread was interrupted");
			} catch (InterruptedException e) {
				System.out.println("Listener thread was interrupted (while waiting to put in the queue)");
			} catch (ClosedByInterruptException e) {
				System.out.println("Listener thread was interrupted (while waiting to receive)");
			} catch (IOException e) {
				System.out.println("Listener thread closed due to IO/Error");
				e.printStackTrace();
			}
		});
		listener.start();
		
		// 16-byte request: count, sequence, value.
		ByteBuffer sendBuff = ByteBuffer.allocate(INT_SIZE + INT_SIZE + LONG_SIZE);
		
		int nbPackets = list.size();
		// Starts at -1 so the first packet carries sequence 0; with the 49 values from main,
		// sequences run 0 to 48 and each packet carries count 49.
		int sequence = -1;
		boolean sumReceived = false; //end marker of the protocol
		for(Long l : list){
			sendBuff.clear();
			sendBuff.putInt(nbPackets);
			sequence++;
			sendBuff.putInt(sequence);
			sendBuff.putLong(l);
			// Resends the same packet until its ack arrives; flip restores the full 16 bytes
			// because send moved the position to the limit. Once a sum reply sets sumReceived,
			// this loop is skipped for all remaining values.
			while(!sumReceived){
				sendBuff.flip();
				dc.send(sendBuff, serverAddress);
				ByteBuffer buffRec = receiveQueue.poll(500, TimeUnit.MILLISECONDS);
				if (buffRec == null) {
					System.out.println("No response from server... retry!");
					continue;
				}
				buffRec.flip();
				int nbByteReceived = buffRec.remaining();
				if(nbByteReceived == INT_SIZE){ //receiving an ack
					int ackSequence = buffRec.getInt();
					System.out.print("receiving ack "+ackSequence);
					// An ack for an older sequence, such as a delayed duplicate, prints KO and the
					// loop sends again.
					if(ackSequence == sequence){
							System.out.println(" OK");
							break;
					}else{
						System.out.println(" KO");
					}
				}else if(nbByteReceived == LONG_SIZE){
					System.out.println("Received answer :"+buffRec.getLong());   
					sumReceived=true;
					break;
				}else{
					System.out.println(nbByteReceived+"!!!!!!!!!!!!!!");
				}
			}
			
		}
		
		// After the last ack, waits for the sum and resends the last request, sequence 48 in the
		// main example, after each 500 ms of silence.
		while(!sumReceived){//just in case the answer is not received
			
			ByteBuffer buffRec = receiveQueue.poll(500, TimeUnit.MILLISECONDS);
			if (buffRec == null) {
				System.out.println("No response from server... retry! (post)");
				sendBuff.flip();
				dc.send(sendBuff, serverAddress);
				continue;
			}
			buffRec.flip();
			int nbByteReceived = buffRec.remaining();
			if(nbByteReceived == INT_SIZE){ //receivind an ack
				int ackSequence = buffRec.getInt();
				System.out.print("receiving ack "+ackSequence);
				if(ackSequence == sequence){
						System.out.println(" OK");
				}else{
					System.out.println(" KO");
				}
			}else if (nbByteReceived == LONG_SIZE){
				System.out.println("Received answer  (post):"+buffRec.getLong());   
				sumReceived=true;
			}
		}
		
		
		// Interrupting a listener blocked in receive on this interruptible channel closes the
		// channel and raises ClosedByInterruptException there; closing an already closed channel
		// has no effect.
		listener.interrupt();
		dc.close();
	}

	public static void usage() {
		System.out.println("Usage : ClientLongSumDummy host port");
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		if (args.length != 2) {
			usage();
			return;
		}
		String host = args[0];
		int port = Integer.valueOf(args[1]);
		SocketAddress serverAddress = new InetSocketAddress(host, port);
		List<Long> list = new LinkedList<>();
		long expectedSum = 0;  
		// Values 1 to 49, so the expected sum is 49 * 50 / 2 = 1225.
		for (int i = 1; i < 50; i++) { 
			list.add(Long.valueOf(i));
			expectedSum += i;
		}

		System.out.println("expected sum : " + expectedSum);
		ClientLongSum client = new ClientLongSum(serverAddress);
		client.send(list);
	}
}
