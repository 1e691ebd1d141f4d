/*
 * Runs a blocking UDP loop. Each datagram must hold a 4-byte length prefix, then exactly that many
 * bytes of UTF-8 name. The server builds that name's Pokemon, encodes it into a reused send buffer
 * and sends it back to the sender. Malformed requests and replies that do not fit are logged and
 * dropped. serve binds the channel, so it should be called once per instance.
 */
package fr.garraria.net.udp.exam2223.ex1;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

public class ServerPokemon {
    static private final Logger logger = Logger.getLogger(ServerPokemon.class.getName());
    static final private Charset UTF8=StandardCharsets.UTF_8;
    static private final int BUFFER_SIZE = 1024;

    private final DatagramChannel datagramChannel;
    /**
     * The receive and send buffers are reused for every request and reset at the start of each
     * one.
     */
    private final ByteBuffer bufferReceive=ByteBuffer.allocateDirect(BUFFER_SIZE);
    private final ByteBuffer bufferSend=ByteBuffer.allocateDirect(2*BUFFER_SIZE);
    private final int port;

    public ServerPokemon(int port) throws IOException {
        datagramChannel=DatagramChannel.open();
        this.port=port;
    }

    public void serve() throws IOException {
        datagramChannel.bind(new InetSocketAddress(port));
        System.out.println("ServerChat started on port " + port);
        while (!Thread.interrupted()) {
            bufferReceive.clear();
            // This blocks until a datagram arrives, and any bytes beyond the buffer's 1024 are
            // discarded by receive.
            var inetSocketAddress=(InetSocketAddress)datagramChannel.receive(bufferReceive);
            bufferReceive.flip();
            logger.info("Received " + bufferReceive.remaining() + " bytes from " + inetSocketAddress);
            if(bufferReceive.remaining()<4) {
                logger.info("The packet size should be at least 4 bytes");
                logger.info("Ignoring packet");
                continue;
            }    
            // getInt reads a big-endian prefix and moves past it, so remaining counts only the
            // name bytes. For example, 4+5 bytes with prefix 5 pass.
            if(bufferReceive.getInt()!=bufferReceive.remaining()){
                    logger.info("The size should match the remaining content of the packet : "+bufferReceive.remaining());
                    logger.info("Ignoring packet");
                    continue;
            }
            // Decoding consumes every remaining byte as the name.
            var name=UTF8.decode(bufferReceive).toString();
            logger.info("Receive request for Pokemon : "+name);
            var pokemon=Pokemon.from(name);
            bufferSend.clear();
            try {
                pokemon.encode(bufferSend);
            } catch (BufferOverflowException e) {
                logger.info("The encoded answer does not fit in " + bufferSend.capacity() + " bytes");
                logger.info("Ignoring packet");
                continue;
            }
            logger.info("Sending informations "+pokemon);
            bufferSend.flip();
            datagramChannel.send(bufferSend, inetSocketAddress);
        }
    }
 
    /**
     * Prints the remaining bytes as hex, then restores the position so the buffer is left unread.
     */
    public static void printByteBuffer(ByteBuffer byteBuffer){
        int position = byteBuffer.position();
        StringBuilder sb = new StringBuilder();
        while (byteBuffer.hasRemaining())
            sb.append(String.format("%02X ", byteBuffer.get()));
        byteBuffer.position(position);
        System.out.println(sb);
    }
    
    public static void usage() {
        System.out.println("Usage : ServerChat port");
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            usage();
            return;
        }
        var port = Integer.valueOf(args[0]);
        // Both bounds are checked, so only ports from 1024 to 65535 are accepted.
        if (!((port >= 1024) & port <= 65535)) {
            System.out.println("The port number must be between 1024 and 65535");
            return;
        }
        var server = new ServerPokemon(port);
        try {
            server.serve();
        } catch (BindException e) {
            System.err.println("Server could not bind on " + port + "\nAnother server is probably running on this port.");
            return;
        }
    }
}
