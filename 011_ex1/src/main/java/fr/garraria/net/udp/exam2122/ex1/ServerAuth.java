/*
 * Runs a single-threaded UDP request/reply server. main checks the port argument, binds a
 * DatagramChannel and calls serve. serve handles one datagram at a time: it receives into a shared
 * buffer, parses it with Message.fromBuffer, writes the reply into a second buffer and sends it
 * back to the sender. Malformed requests, and replies that overflow the buffer, are logged and get
 * no answer. Both buffers are static and reused on every iteration, and each is cleared before
 * use.
 */
package fr.garraria.net.udp.exam2122.ex1;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ServerAuth {
    private static final Charset UTF_8 = StandardCharsets.UTF_8;
    static final Logger logger = new Logger();
    public static final int BUFFER_SIZE = 1024;

    /**
     * Received datagrams longer than BUFFER_SIZE are silently truncated by receive. The parser
     * then sees only the first 1024 bytes.
     */
    public static final ByteBuffer bufferReceive = ByteBuffer.allocateDirect(BUFFER_SIZE);
    public static final ByteBuffer bufferSend = ByteBuffer.allocateDirect(BUFFER_SIZE);

    private final DatagramChannel dc;

    public ServerAuth(int port) throws IOException {
        dc = DatagramChannel.open();
        dc.bind(new InetSocketAddress(port));
    }

    public void serve() throws IOException {
        // The loop runs until the thread's interrupt flag is set, and Thread.interrupted clears
        // that flag. An IOException from receive or send also ends it.
        while (!Thread.interrupted()) {
            bufferReceive.clear();
            // The channel is in its default blocking mode, so receive waits for a datagram and
            // returns a non-null sender address.
            var sender = (InetSocketAddress) dc.receive(bufferReceive);
            bufferReceive.flip();
            logger.info("Received " + bufferReceive.remaining() + " bytes from " + sender);
            var message = Message.fromBuffer(bufferReceive);
            // A malformed request gets no reply. fromBuffer has already logged the reason.
            if (message == null) continue;
            bufferSend.clear();
            logger.info("Sending " + message.output() + " to " + sender);
            // If the reply overflows, the partly written buffer is abandoned, and clear on the
            // next request resets it.
            try {
                message.fillBuffer(bufferSend);
            } catch (BufferOverflowException e) {
                logger.info("\tReply longer than " + BUFFER_SIZE + " bytes : packet dropped");
                continue;
            }
            bufferSend.flip();
            dc.send(bufferSend, sender);
        }
    }

    public static void usage() {
        System.out.println("Usage : ServerAuth port");
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            usage();
            return;
        }

        int port;
        try {
            port = Integer.valueOf(args[0]);
            // Ports below 1024 are rejected as well as those above the UDP maximum of 65535.
            if (port < 1024 || port > 65535) {
                System.out.println("The port number must be between 1024 and 65535");
                return;
            }
        } catch (NumberFormatException e) {
            System.out.println("Invalid port number : " + args[0]);
            return;
        }

        ServerAuth serverAuth;
        try {
            serverAuth = new ServerAuth(port);
        } catch (BindException e) {
            System.out.println("Server could not bind on " + port + "\nAnother server is probably running on this port.");
            return;
        }
        System.out.println("Server listening on port " + port);
        serverAuth.serve();
    }
}
