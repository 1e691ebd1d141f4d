/*
 * UDP game server where each distinct sender address adds the unsigned value of its one-byte
 * datagram to a shared score. The sender that brings the score to the goal gets "Gagné!" and the
 * round resets. Every other sender gets "Perdu!".
 */
package fr.garraria.bilan.udp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;

public class OverflowServer {
	static final int BUFFER_SIZE = 1;
	private final DatagramSocket ds;
	private int score;
	private final byte[] gagne;
	private final byte[] perdu;
	private final int goal;
	private final Set<SocketAddress> clientSet;

	private static int unsignedByteToInt(byte b) {
		return b & 0xFF;
	}

	public OverflowServer(int listeningPort, int goal) throws SocketException, UnsupportedEncodingException {
		this.ds = new DatagramSocket(listeningPort);
		this.gagne = "Gagné!".getBytes("UTF-8");
		this.perdu = "Perdu!".getBytes("UTF-8");
		this.goal = goal;
		this.clientSet = new HashSet<SocketAddress>();
	}

	public void launch() throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		DatagramPacket dp = new DatagramPacket(buf, BUFFER_SIZE);
		while (true) {
			dp.setData(buf);
			ds.receive(dp);
			// The one-byte buffer truncates longer datagrams, so only empty ones fail this test,
			// and they get no reply.
			if (dp.getLength() == 1) {
				if (!clientSet.contains(dp.getSocketAddress())) {
					score += unsignedByteToInt(buf[0]);
					clientSet.add(dp.getSocketAddress());
					// With a goal of 300, sender A sending 200 gets Perdu! (score 200). Sender B
					// then sends 150, reaching 350, and gets Gagné!. A second byte from A before
					// that point only gets Perdu!.
					if (score >= goal) {
						dp.setData(gagne);
						clientSet.clear();
						score = 0;
					} else {
						dp.setData(perdu);
					}
					ds.send(dp);
				} else {
					dp.setData(perdu);
					ds.send(dp);
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int listeningPort = Integer.parseInt(args[0]);
		int goal = Integer.parseInt(args[1]);
		OverflowServer server = new OverflowServer(listeningPort, goal);
		server.launch();
	}
}
