/*
 * Sends a list of longs to a sum server one at a time, stop-and-wait, over a DatagramSocket, and
 * returns the sum the server reports. Each 24-byte datagram carries index, list size and value as
 * big-endian longs written with ConverterA. A 9-byte reply is either an acknowledgement or the
 * final result, told apart by its first byte. A packet is resent when no reply arrives within 200
 * ms or the reply does not acknowledge it.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class DummyLongSumClient {

	public static long send(ArrayList<Long> values, SocketAddress server) throws IOException {
		try (DatagramSocket ds = new DatagramSocket()) {
			// After 200 ms receive throws SocketTimeoutException, which the inner loop catches so
			// that it sends the same packet again.
			ds.setSoTimeout(200);
			byte[] sendBuffer = new byte[3 * Long.BYTES]; // numéro de paquet + taille + donnée
			byte[] receiveBuffer = new byte[1 + Long.BYTES];
			DatagramPacket dp = new DatagramPacket(sendBuffer, sendBuffer.length);

			int size = values.size();
			int pos = 0; // position de la donnée dans l'ArrayList, -> n° de paquet

			long val;
			while (!Thread.interrupted()) {
				// préparation du paquet
				val = values.get(pos);
				ConverterA.longToByteArray(pos, sendBuffer, 0);
				ConverterA.longToByteArray(size, sendBuffer, Long.BYTES);
				ConverterA.longToByteArray(val, sendBuffer, 2 * Long.BYTES);
				// envoi du paquet
				
				while (!Thread.currentThread().isInterrupted()) {
					dp.setData(sendBuffer);
					dp.setSocketAddress(server);
					ds.send(dp);
					// attente de la reception d'un acuittement ou du resultat final
					dp.setData(receiveBuffer);
					try {
						ds.receive(dp);
						// A first byte of 1 marks the result, with the sum in the long after it;
						// any other first byte is read as an acknowledgement index.
						if (receiveBuffer[0] == 1) {
							// resultat final
							return ConverterA.byteArrayToLong(receiveBuffer, 1);
						}
						// lecture de l'acquittement
						long ack = ConverterA.byteArrayToLong(receiveBuffer, 1);
						System.out.println("ACK :" + ack);
						// Only the acknowledgement of the current index advances pos, and never
						// past the last index, so the last packet keeps being resent until the
						// result arrives. With 500 values, ACK 499 leaves pos at 499.
						if (ack == pos & pos < size - 1) {
							pos += 1;
							break;
						}

					} catch (SocketTimeoutException e) {
						// timeout
					}

				}

			}
			// Reached only after an interrupt stops the outer loop.
			return 0;
		}
	}

	public static void main(String[] args) throws IOException {
		long sum = 0;
		ArrayList<Long> values = new ArrayList<>(500);
		for (int i = 0; i < 500; i++) {
			values.add(Long.valueOf(i));
			sum += i;
		}
		// Values 0 to 499 sum to 124750; prints whether the server returned that.
		System.out.println(send(values, new InetSocketAddress(args[0], Integer.parseInt(args[1]))) == sum);
	}

}
