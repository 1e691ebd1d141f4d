/*
 * Console client that exchanges 32-bit integers with a server over one connected SocketChannel
 * shared by two threads. A background thread reads four-byte integers and prints each one. When a
 * read hits end of stream or fails, it exits the whole process. The main thread reads integers
 * from standard input and sends each one as four big-endian bytes.
 */
package fr.garraria.net.tcp.nonblocking;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Scanner;

public class ClientChatInt {

    private static final Charset UTF8 = Charset.forName("UTF8");
    private static final int MAX_SIZE = 1024;

    private static void usage(){
        System.out.println("Usage : ClientChatInt host port");;
    }

    /**
     * Returns null both on end of stream and on IOException, so the caller treats either case as a
     * closed connection.
     */
    private static Integer readInteger(SocketChannel channel){
        try {
            var buffer = ByteBuffer.allocate(Integer.BYTES);
            if (!readFully(channel, buffer)){
                return null;
            }
            // Flipping resets the position to zero so getInt decodes the four bytes just read.
            buffer.flip();
            return buffer.getInt();
        } catch (IOException ioe) {
            return null;
        }
    }

    private static void writeInteger(SocketChannel channel, Integer integer) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
        buffer.putInt(integer);
        buffer.flip();
        channel.write(buffer);
    }

    /**
     * Loops because one read may fill only part of the buffer; returns false if the stream ends
     * first.
     */
    private static boolean readFully(SocketChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) == -1) {
                return false;
            }
        }
        return true;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            usage();
            return;
        }

        var channel = SocketChannel.open(new InetSocketAddress(args[0], Integer.parseInt(args[1])));

        var thread = new Thread(() -> {
            while(! Thread.interrupted()) {
                var integer = readInteger(channel);
                if (integer == null) {
                    System.out.println("Connection closed by server");
                    System.exit(0);
                }
                System.out.println("Received : " + integer);
            }
        });
        thread.start();

        try (var scanner = new Scanner(System.in)) {
            System.out.println("Enter an integer to send to the server");;
            // Stops at the first token that is not an integer or at end of input.
            while (scanner.hasNextInt()) {
                writeInteger(channel, scanner.nextInt());
                System.out.println("Enter an integer to send to the server");
            }
        }
        // Sets the flag that the reader loop checks before each read.
        thread.interrupt();
    }
}
