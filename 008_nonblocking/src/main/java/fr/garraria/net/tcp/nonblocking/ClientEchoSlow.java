/*
 * Connects a blocking TCP socket to the host and port from the arguments, then has two threads
 * share the channel: a started thread resends a 1024-byte buffer of ones until interrupted, while
 * the main thread reads one byte per call and sleeps 100 ms between reads.
 */
package fr.garraria.net.tcp.nonblocking;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class ClientEchoSlow {
	private final static int BUFFER_SIZE = 1024;
	
    private static void usage() {
        System.out.println("Usage : ClientEchoSlow host port");
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        SocketChannel channel = SocketChannel.open();
        if (args.length != 2) {
            usage();
            return;
        }
        channel.connect(new InetSocketAddress(args[0], Integer.parseInt(args[1])));
        
        // Sender thread keeps writing the same buffer of 1s as fast as possible
        Thread thread = new Thread(() -> {
        	ByteBuffer sendBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        	// Fills the buffer once, leaving position at 1024; the same contents are resent
        	// forever.
        	while(sendBuffer.hasRemaining())
		          	sendBuffer.put((byte) 1);
         	try {
   	           while(!Thread.interrupted()){
   	              // After a blocking write the position equals the limit of 1024, so flip resets
   	              // the position to 0 and the full 1024 bytes go out again.
   	              sendBuffer.flip();
   	              channel.write(sendBuffer);
   	           }
            	
        	} catch (IOException e) {
				System.out.printf("Sender thread killed by IOException "+e);
				return;
			}
        });
        
        thread.start();
        
        // Reads one byte at a time, slowly
        ByteBuffer readBuffer = ByteBuffer.allocateDirect(1);
        while(true){
           readBuffer.clear();
           channel.read(readBuffer);
           readBuffer.flip();
           // Masking with 0xff prints the byte as an unsigned value from 0 to 255.
           System.out.print((readBuffer.get()&0xff)+" ");
           Thread.sleep(100);
        }
        

    }
}
