/*
 * Runs a multicast chat on a single channel shared by two threads. The channel binds the group
 * port, joins the group on the named interface and also sends through it. A reader thread receives
 * datagrams into its own buffer and prints them, while the main thread reads lines from standard
 * input, frames them in a separate send buffer and sends them to the group. Each frame is a 4-byte
 * name length, the UTF-8 name bytes, then the UTF-8 message bytes. At end of input the reader is
 * interrupted and joined before the channel is closed.
 */
package fr.garraria.net.udp.multi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.Scanner;

public class MulticastChat {

    private static final int BUFFER_SIZE = 512;
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private static void usage() {
        System.out.println("MultiCast pseudo groupAddress groupPort interface\n"
                + "(address must be in range 239.252.0.0 .. 239.255.255.255)");
        System.out.println("\t On university computer: pseudo eth0");
        System.out.println("\t On your laptop: pseudo lo0");
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length != 4) {
            usage();
            return;
        }

        String pseudo = args[0];
        String groupAddress = args[1];
        Integer groupPort = Integer.parseInt(args[2]);
        String interfaceName = args[3];
        var netif = NetworkInterface.getByName(interfaceName);
        var group = new InetSocketAddress(groupAddress, groupPort);


        try (DatagramChannel dc = DatagramChannel.open(StandardProtocolFamily.INET);) {

            dc.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            // SO_REUSEADDR is set before this bind so that several instances on one host can bind
            // the same group port on the wildcard address.
            dc.bind(new InetSocketAddress(group.getPort()));
            // Interface réseau utilisée pour l'envoi multicast
            dc.setOption(StandardSocketOptions.IP_MULTICAST_IF, netif);
            // The membership key is dropped by the reader thread when it stops.
            var key = dc.join(group.getAddress(), netif);

            ByteBuffer receiveBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
            ByteBuffer sendBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
            // Interrupting a thread blocked in receive on this interruptible channel closes the
            // channel and raises an IOException, which ends this loop through the catch block.
            var reader = new Thread(() -> {
                try {
                    while (!Thread.interrupted()) {
                        // Each datagram is written from position 0; bytes that do not fit in the
                        // 512-byte buffer are discarded by receive.
                        receiveBuffer.clear();
                            dc.receive(receiveBuffer);
                            printMessage(receiveBuffer);
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } finally {
                    key.drop();
                }
            });
            reader.start();
            try (Scanner scan = new Scanner(System.in)) {
                while (scan.hasNextLine()) {
                    String line = scan.nextLine();
                    try {
                        prepareMessage(pseudo, line, sendBuffer);
                    } catch (BufferOverflowException e) {
                        System.out.println("\tMessage too long");
                        continue;
                    }
                    // The limit becomes the frame length and the position 0, so send transmits
                    // only the bytes just written.
                    sendBuffer.flip();
                    dc.send(sendBuffer, group);
                }
            }
            reader.interrupt();
            reader.join();
        }
    }


    // Ajout dans le Buffer pour pouvoir l'envoyer
    private static void prepareMessage(String name, String message, ByteBuffer sendBuffer) {
        ByteBuffer nameBuffer = UTF8_CHARSET.encode(name);
        ByteBuffer msgBuffer = UTF8_CHARSET.encode(message);
        sendBuffer.clear();
        // The length prefix counts encoded bytes, not characters: a name "é" gives prefix 2.
        sendBuffer.putInt(nameBuffer.remaining()).put(nameBuffer).put(msgBuffer);
    }

    private static void printMessage(ByteBuffer receiveBuffer) {
        // Turns the bytes just received into the readable range.
        receiveBuffer.flip();

        if (receiveBuffer.remaining() < Integer.BYTES) {
            System.out.println("\tInvalid message");
            return;
        }
        int nameSize = receiveBuffer.getInt();

        // Rejects a negative length or one larger than the bytes left after the prefix.
        if (nameSize < 0 || receiveBuffer.remaining() < nameSize) {
            System.err.println("\tInvalid message");
            return;
        }

        int oldLimit = receiveBuffer.limit();
        // The limit is narrowed so that decode stops at the end of the name. For the 9-byte frame
        // 0,0,0,3,"bob","hi", the position is 4, the limit is set to 7, the name is "bob", then
        // the limit returns to 9 and "hi" is decoded.
        receiveBuffer.limit(receiveBuffer.position() + nameSize);
        String name = UTF8_CHARSET.decode(receiveBuffer).toString();
        receiveBuffer.limit(oldLimit);
        String msg = UTF8_CHARSET.decode(receiveBuffer).toString();
        System.out.println(name + ": " + msg);
    }
}
