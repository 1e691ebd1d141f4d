/*
 * Runs a group chat over IP multicast. The main thread receives datagrams sent to the joined group
 * and prints each one with its sender's host and port, while a daemon thread sends every typed
 * line to the group as UTF-8. Both threads share the multicast socket, and each one leaves the
 * group and closes it when its loop ends. Receiving stops on a "BYE!" message from any member, and
 * sending stops at the end of input.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Scanner;

public class MulticastDiscussion implements Runnable {

	private static final int MAX_DATA_SIZE = 512;
	private static final Charset CHARSET = Charset.forName("UTF-8");
	private static final Object BYE = "BYE!";

	private final InetAddress groupAddress;
	private final int groupPort;
	private final MulticastSocket msocket;

	public MulticastDiscussion(InetAddress groupAddress, int port)
			throws IOException {
		this.groupAddress = groupAddress;
		this.groupPort = port;
		this.msocket = new MulticastSocket(port);
		msocket.joinGroup(groupAddress);
	}

	public void launch() throws IOException {
		Thread t = new Thread(this);
		// Daemon, so the JVM can exit once the receiving loop ends even while this thread is still
		// blocked reading standard input.
		t.setDaemon(true);
		t.start();
		try {
			byte[] buffer = new byte[MAX_DATA_SIZE];
			DatagramPacket datag = new DatagramPacket(buffer, buffer.length);
			String msg;
			do {
				if (Thread.currentThread().isInterrupted())
					return;
				// receive shrinks the packet length to the size of the last datagram; after a
				// 2-byte "hi", the next message would be cut to 2 bytes without this reset.
				datag.setLength(MAX_DATA_SIZE);
				msocket.receive(datag);
				msg = new String(buffer, 0, datag.getLength(), CHARSET);
				System.out.println(datag.getAddress().getCanonicalHostName()
						+ ":" + datag.getPort() + " > " + msg);
			} while (!BYE.equals(msg));
		} catch (SocketException se) {
			se.printStackTrace();
			System.out.println("Good bye!");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				msocket.leaveGroup(groupAddress);
				System.out.println("group left");
			} catch (IOException ioe) {
			}
			msocket.close();
			System.out.println("multicast socket closed");
		}
	}

	/**
	 * Sending thread
	 */
	@Override
	public void run(){
		// Sends from a separate socket bound to a free local port, whose address is printed at
		// start.
		try(DatagramSocket ds = new DatagramSocket()) {
			Scanner sc = new Scanner(System.in);
			System.out.println("I'm bound to " + ds.getLocalSocketAddress());
			DatagramPacket dp = new DatagramPacket(new byte[0],
					0,
					groupAddress,
					groupPort);
			while(!Thread.currentThread().isInterrupted()){
				if(!sc.hasNextLine())
					return;
				String line = sc.nextLine();
				dp.setData(line.getBytes(CHARSET));
				ds.send(dp);
			}
		} catch(SocketException se){
			se.printStackTrace();
			System.out.println("Good bye!");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				msocket.leaveGroup(groupAddress);
				System.out.println("group left");
			} catch (IOException ioe) {
			}
			// Closing the shared socket here makes the receive blocked in launch fail with a
			// SocketException, which ends the main thread too.
			msocket.close();
			System.out.println("multicast socket closed");
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err
					.println("Usage: java fr.garraria.net.udp.MulticastDiscussion "
							+ "<groupAddr> "
							+ "<groupPort>");
			return;
		}
		MulticastDiscussion discussion = new MulticastDiscussion(
				InetAddress.getByName(args[0]), Integer.parseInt(args[1]));
		discussion.launch();
	}

}
