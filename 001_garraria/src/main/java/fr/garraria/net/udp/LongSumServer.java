package fr.garraria.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;

/*
 * Un client envoie un long et le serveur renvoie la somme de tous les longs envoyés
 * par tous les clients
 * La réception d'un 0 remet le compteur des clients à 0
 */
public class LongSumServer {

	private final DatagramSocket ds;

	public LongSumServer(int port) throws SocketException {
		this.ds = new DatagramSocket(port);
	}
	
	/**
	 * Serveur modèle pour un thread client et un thread serveur (plus socket serveur)
	 * Mauvais renvoi (renvoi de toutes les sommes des clients pris en argument)
	 */
	public void launchBasic ()
			throws IOException {
		// Every datagram is read into an 8-byte buffer and decoded as one big-endian long.
		byte[] receiveBuffer = new byte[Long.BYTES];
		byte[] sendBuffer = new byte[Long.BYTES];
		DatagramPacket dp = new DatagramPacket(receiveBuffer,
				0,
				Long.BYTES);
		long counter = 0;
		while (!Thread.currentThread().isInterrupted()) {
			ds.receive(dp);
			try {
				long lu = Converter.byteArrayToLong(Arrays.copyOf(receiveBuffer, dp.getLength()));
				System.err.println(lu + " read from " + dp.getSocketAddress());  
				// One counter is shared by all senders. A 0 from any client sends it the total and
				// resets the counter.
				counter += lu;
				if(lu==0){
					Converter.longToByteArray(counter, sendBuffer);
					dp.setData(sendBuffer);
					// dp still carries the sender's address from receive, so the sum goes back to
					// whoever sent the 0.
					ds.send(dp);
					System.err.println(counter + " is the sum sent to " + dp.getSocketAddress());
					counter = 0; // reset counter
					System.err.println("Counter reset");
				}
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
			}
			// Restore the 8-byte receive buffer, since a send may have switched dp to sendBuffer.
			dp.setData(receiveBuffer);
		}
    }
	
	/**
	 * Transforme l'utilisation du DatagramSocket sans connexion en quasi-connexion 
	 * (connect + timeout)
	 * Problème : on ne peut pas dire si on doit envoyer au client un paquet ou non
	 * @throws IOException
	 */
	public void launchPseudo()
			throws IOException {
		byte[] receiveBuffer = new byte[Long.BYTES];
		byte[] sendBuffer = new byte[Long.BYTES];
		DatagramPacket dp = new DatagramPacket(receiveBuffer,0,Long.BYTES);
		long counter = 0;
		while (!Thread.currentThread().isInterrupted()) {
			/* Using a "pseudo-connection", so must use a socket distinguishing 
			 * client/server */
			try {
				ds.receive(dp);
				if(!ds.isConnected()){
					// While connected, only this client's datagrams are received. The 30 s timeout
					// ends a session whose client goes silent.
					ds.connect(dp.getSocketAddress());
					ds.setSoTimeout(30000);
					System.out.println("Starts pseudo-connection with " + dp.getSocketAddress());
				}
				long lu = Converter.byteArrayToLong(Arrays.copyOf(receiveBuffer, dp.getLength()));
				System.err.println(lu + " read from " + dp.getSocketAddress());  
				counter += lu;
				if(lu==0){
					Converter.longToByteArray(counter, sendBuffer);
					dp.setData(sendBuffer);
					ds.send(dp);
					System.err.println(counter + " is the sum sent to " + dp.getSocketAddress());
					counter = 0; // reset counter
					System.err.println("Counter reset");
					ds.disconnect();
					// A timeout of 0 blocks indefinitely while waiting for the next client.
					ds.setSoTimeout(0); // without a timeout
					System.out.println("Pseudo-connection ended with " + dp.getSocketAddress());
				}
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
			} catch(SocketTimeoutException ste){
				// On timeout the partial sum is dropped and the socket accepts any sender again.
				ds.disconnect();
				ds.setSoTimeout(0); // without a timeout
				System.out.println("Pseudo-connection arborted");
				counter = 0; // reset counter
				System.err.println("Counter reset");
			}
			dp.setData(receiveBuffer);
		}
    }

	/**
	 * Même chose qu'au dessus, mais avec une map qui retient les sommes 
	 * de tous les clients
	 * Problème : si un client s'éjecte sans envoyer de 0, et qu'il veut recommencer
	 * à envoyer, on va récupérer sa somme précédente
	 * @throws IOException
	 */
	public void launchMap() 
			throws IOException {
		// One running sum per client address. An entry exists only between a client's first
		// nonzero value and its 0.
		HashMap<SocketAddress,Long> map = new HashMap<>();
		byte[] receiveBuffer = new byte[Long.BYTES];
		byte[] sendBuffer = new byte[Long.BYTES];
		DatagramPacket dp = new DatagramPacket(receiveBuffer, 0, Long.BYTES);
   		while (!Thread.currentThread().isInterrupted()) {
   			ds.receive(dp);
   			try {
   				Long value = Converter.byteArrayToLong(Arrays.copyOf(receiveBuffer, dp.getLength()));
   				SocketAddress client = dp.getSocketAddress();
   				System.err.println(value + " read from " + client);
   				Long counter = map.get(client);
   				if(counter == null){
   					// The first datagram from an unknown address starts from 0.
   					counter = 0l;
   					System.err.println("New client " + client);
   				} else {
   					System.err.println("Already known client " + client +
   							"(counter is at " + counter +")");
   				}
   				counter += value;
   				if(value == 0){
   					Converter.longToByteArray(counter, sendBuffer);
   					dp.setData(sendBuffer);
   					ds.send(dp);
   					System.err.println(counter + " is the sum sent to " + 
   							dp.getSocketAddress());
   					// Removing the entry means the next datagram from this address starts a new
   					// sum.
   					map.remove(client); // reset the counter for this client
   					System.err.println("Counter reset");
   				} else
   					// Add the new sum to the map
   					map.put(client, counter);
   			} catch (IllegalArgumentException iae) {
   				iae.printStackTrace();
   			}
   			dp.setData(receiveBuffer);
   		}		
    }
	
	public static void usage(){
		System.out.println("java fr.umlv.udp.LongSumServer <listeningPort>");
	}
	
	public static void main(String[] args) throws IOException {
		if(args.length<1){
			usage();
			System.exit(0);
		}
		int port = Integer.parseInt(args[0]);
		LongSumServer server = new LongSumServer(port);
		// Only the per-client map variant is started.
		server.launchMap();		
	}
	
}
