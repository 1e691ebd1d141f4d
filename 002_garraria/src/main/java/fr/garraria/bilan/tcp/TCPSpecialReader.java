/*
 * Multithreaded server that decodes length-prefixed UTF-8 sentences from TCP clients and prints
 * them. A fixed number of threads share the listening socket, each accepting one client at a time.
 * A thread reads frames until end of stream, an interrupt or an I/O error, then closes that
 * client. A frame starts with a one-byte length (0 to 127) or a two-byte length (top bit of the
 * first byte set, 15-bit value), followed by exactly that many bytes.
 */
package fr.garraria.bilan.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class TCPSpecialReader {
	public static Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * This is the largest length a two-byte header can encode (0x7FFF = 32767), so one buffer of
	 * this size holds any sentence.
	 */
	public static final int MAX_SENTENCE_SIZE = Short.MAX_VALUE; 

	private final ServerSocket serverSocket;
	private final Thread[] threads;
	
	public TCPSpecialReader(int port, int nbThreads) throws IOException {
		this.serverSocket = new ServerSocket(port);
		this.threads = new Thread[nbThreads];
	}

	public void launch() {
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] buffer = new byte[MAX_SENTENCE_SIZE];
					try {
						while (true) {
							if (Thread.currentThread().isInterrupted()) {
								return;
							}
							Socket s = null;
							synchronized (serverSocket) {
								s = serverSocket.accept();
							}
							try {
								InputStream in = s.getInputStream();

								int firstByte;

								main: {
									while (true) {
										if (Thread.currentThread().isInterrupted()) {
											break main;
										}
										firstByte = in.read();
										if (firstByte == -1) {
											break main;
										}
										System.out.println("First byte read from " + s.getRemoteSocketAddress()
												+ " : " + firstByte + " (" + Integer.toBinaryString(firstByte) + ")");
										int nbBytes;
										if (firstByte < 128) {
											nbBytes = firstByte;
										} else {
											int secondByte = in.read();
											if (secondByte == -1) {
												break main;
											}
											System.out.println("Second byte read from "
													+ s.getRemoteSocketAddress() + " : " + secondByte + " ("
													+ Integer.toBinaryString(secondByte) + ")");

											// Drops the flag bit and joins the two bytes
											// big-endian: a first byte of 0x81 and a second of
											// 0x2C give (1 << 8) | 44 = 300 bytes.
											nbBytes = ((firstByte & 0b01111111) << 8) | (secondByte & 0b11111111);
										}
										System.out.println("So, I'm supposed to read a sentence of " + nbBytes
												+ " bytes from " + s.getRemoteSocketAddress());

										int offset = 0;
										int nbRead = 0;
										// Receive the sentence
										while ((nbRead = in.read(buffer, offset, nbBytes - offset)) != -1) {
											System.out.println("I read " + nbRead + " bytes from " + s.getRemoteSocketAddress());
											offset += nbRead;
											if (offset == nbBytes) {
												// Buffer full = sentence getted, print it to the shell
												String sentence = new String(buffer, 0, offset, UTF_8);
												System.out.println("The sentence read from " + s.getRemoteSocketAddress()
														+ " is: " + sentence);
												break;
											}
										}
										if (nbRead == -1) { // END OF STREAM : the client has logged out
											break main;
										}
									}
								}

							} catch (IOException e) {
								// Stream error or (a)synchronous close
								try {
									s.close();
								} catch (IOException e1) {
									// Ignored
								}
							} finally {
								try {
									s.close();
								} catch (IOException e) {
									// Ignored
								}
							}
						}
					} catch (IOException e) {
						// Reached when accept fails, which ends this thread for good.
						e.printStackTrace();
					}
				}
			});
			threads[i].start();
		}
	}

	public static void main(String[] args) throws NumberFormatException, IOException {
		TCPSpecialReader server = new TCPSpecialReader(Integer.parseInt(args[0]), 10);
		server.launch();
	}
}
