/*
 * Reads longs from standard input and, at each 0, sends the numbers collected so far to a sum
 * server as an int count followed by that many 8-byte longs. It then prints the 8-byte sum it
 * reads back. The 0 itself is never sent, and an empty batch sends a count of 0. A failure while
 * writing or reading closes the channel and ends the program.
 */
package fr.garraria.net.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class ClientLongSum {
	  

	  /**
	   * Loops until bb is full; end of stream before that throws IllegalStateException, which main
	   * treats as a lost connection.
	   */
	  private static void readFully(ByteBuffer bb, SocketChannel sc) throws IOException {
	    for (;;) {
	      if (!bb.hasRemaining()) {
	        return;
	      }
	      if (sc.read(bb) == -1) {
	        throw new IllegalStateException();
	      }
	    }
	  }
	  
	  private static long readLong(SocketChannel sc) throws IOException {
	    ByteBuffer buff = ByteBuffer.allocate(Long.BYTES);
	    readFully(buff, sc);
	    // Flip so getLong reads the 8 bytes just received, in big-endian order.
	    buff.flip();
	    return buff.getLong();
	  }
	  
	  private static void writeInt(int i, SocketChannel sc) throws IOException, InterruptedException {
	    var buff = ByteBuffer.allocate(Integer.BYTES);
	    buff.putInt(i);
	    buff.flip();
	    sc.write(buff);
	  }

	  private static void writeLong(long l, SocketChannel sc) throws IOException, InterruptedException {
	    var buff = ByteBuffer.allocate(Long.BYTES);
	    buff.putLong(l);
	    buff.flip();
	    sc.write(buff);
	  }
  	
  	public static void main(String[] args) throws IOException, InterruptedException {


  	SocketChannel sc = SocketChannel.open();
  	sc.connect(new InetSocketAddress(args[0], Integer.valueOf(args[1])));
	Scanner scan= new Scanner(System.in);
	Long l;
	List<Long> list = new LinkedList<Long>();
	while(scan.hasNextLong()) {
		l=scan.nextLong();
			if(l==0) {
				try {
					writeInt(list.size(),sc);
					for (Long ll : list) {
						writeLong(ll,sc);
					}
				} catch (IOException e) {
					System.out.println("Connection lost with server while writing");
					sc.close();
					return;	
					}
					// Cleared once the batch is sent, so the next batch holds only the numbers
					// typed after this 0.
					list.clear();
					try {
						long sum = readLong(sc);
						System.out.println("Server replied : "+sum);
					} catch (IOException | IllegalStateException e) {
						System.out.println("Connection lost with server while reading the answer");
						sc.close();
						return;
					}

			}else {
				list.add(l);
				}
				}
		sc.close();
	}
}
