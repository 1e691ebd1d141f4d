/*
 * Sends a request string over TCP encoded in UTF-8, then half-closes the output so the server sees
 * end of stream. It then reads the reply until the server closes the connection and decodes it as
 * UTF-8. getFixed keeps at most bufferSize bytes of the reply, while getUnbounded grows its buffer
 * so the whole reply is kept. main sends a minimal HTTP GET to a public web server on port 80 and
 * prints the reply.
 */
package fr.garraria.net.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

public class ClientEOS {
	
	
	static public final Charset charsetUTF8 = Charset.forName("UTF-8");
	
	static public String getFixed(String st, SocketAddress address,
			int bufferSize) throws IOException {
		SocketChannel sc = SocketChannel.open(address);
		ByteBuffer bb = charsetUTF8.encode(st);
		sc.write(bb);
		// Shutting down output tells the server the request is complete while the channel can
		// still read its answer.
		sc.shutdownOutput();
		ByteBuffer rcvBuf = ByteBuffer.allocate(bufferSize);
		int n, tot = 0;
		// Stops once bufferSize bytes are held or the server closes the connection; bytes sent
		// beyond bufferSize are left unread.
		while (tot < bufferSize && (n = sc.read(rcvBuf)) != -1) {
			tot += n;
		}
		sc.close();
		// Flip so decode reads from index 0 up to the last byte received.
		rcvBuf.flip();
		System.out.println(rcvBuf.remaining() + " bytes read");
		CharBuffer cb = charsetUTF8.decode(rcvBuf);
		return cb.toString();
	}

	/**
	 * getFixed without the bound: when the buffer is full, reading goes on in a new one twice as
	 * large holding the bytes read so far.
	 */
	static public String getUnbounded(String st, SocketAddress address)
			throws IOException
			{
				SocketChannel sc = SocketChannel.open(address);
				sc.write(charsetUTF8.encode(st));
				sc.shutdownOutput();
				ByteBuffer rcvBuf = ByteBuffer.allocate(1024);
				while (sc.read(rcvBuf) != -1) {
					if (!rcvBuf.hasRemaining()) {
						rcvBuf.flip();
						// Flip makes the filled bytes readable so put copies all of them, e.g. a
						// full 1024-byte buffer becomes a 2048-byte one with position 1024, ready
						// for the next read.
						rcvBuf = ByteBuffer.allocate(rcvBuf.capacity() * 2).put(rcvBuf);
					}
				}
				sc.close();
				rcvBuf.flip();
				return charsetUTF8.decode(rcvBuf).toString();
			}

	static public void main(String[] args) throws IOException {
		
		System.out.println(getFixed("GET / HTTP/1.1\r\n" + "Host: www.google.fr\r\n"
				+ "\r\n",
				new InetSocketAddress("www.google.fr", 80), 1024));
	}
}
