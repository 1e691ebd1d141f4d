package fr.garraria.bilan.tcp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Scanner;

public class TCPSpecialWriter {
	public static Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Prints the unsigned UTF-8 bytes of args[0], e.g. "é" prints >195<>169<.
	 */
	public static void test(String[] args) {
		String sentence = args[0];
		System.out.println(sentence);
		// Get the utf8 encoding of the sentence
		byte[] bytes = sentence.getBytes(UTF_8);
		System.out.println(bytes.length + " bytes:");
		// Write the bytes to the shell
		for (byte b : bytes) {
			System.out.print(">" + (b & 0b11111111) + "<"); // Prints > then the unsigned byte then <
		}
		System.out.println();
	}

	public static void main(String[] args) throws NumberFormatException, UnknownHostException, IOException {
		// The host name and the destination port must be given when launching from the
		// shell
		Socket s = new Socket(args[0], Integer.parseInt(args[1]));
		// Read sentences from user input
		Scanner sc = new Scanner(System.in);
		OutputStream out = s.getOutputStream();
		while (sc.hasNextLine()) {
			String sentence = sc.nextLine();
			byte[] buffer = sentence.getBytes(UTF_8);
			int nbBytes = buffer.length;
			// The reader's header can carry at most 32767.
			if (nbBytes > TCPSpecialReader.MAX_SENTENCE_SIZE) {
				System.out.println("Sentence too long: cannot be sent");
			} else { // Sentence can be sent
				System.err.println("I'm supposed to send " + nbBytes + " bytes");
				// The reader takes a first byte below 128 as the whole length.
				if (nbBytes < 128) {
					System.err.println("I send a single byte at : " + Integer.toBinaryString(nbBytes));
					out.write(nbBytes);
				} else {
					// Two-byte header, high byte first with its top bit set as the marker, e.g.
					// 300 gives high 1 | 128 = 129, then low 44.
					int lowByte = nbBytes & 0b11111111;
					int highByte = ((nbBytes & 0b1111111100000000) >> 8) | 0b10000000;
					System.err.println("I send first a (high) byte at : " + Integer.toBinaryString(highByte));
					System.err.println("... then a (low) byte at : " + Integer.toBinaryString(lowByte));
					out.write(highByte);
					out.write(lowByte);
				}
				// The payload follows the header directly, with no separator.
				out.write(buffer);
			}
		}
		// Close
		s.close();
		sc.close();
	}
}
