package fr.garraria.net.udp.multi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Scanner;

public class MulticastChatTwoChannels {

    static final Charset DEFAULT_CHARSET = Charset.defaultCharset();

    public static void main(String[] args) throws IOException {

        // Les interfaces réseaux de la machine
        System.out.println("Here are the network interfaces of the local machine");
        // Collections.list copies the Enumeration into a list so that it can be walked with a
        // for-each loop.
        for (NetworkInterface net : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            System.out.println(net);
            Enumeration<InetAddress> addresses = net.getInetAddresses();
            while (addresses.hasMoreElements()) {
                System.out.println("\t" + addresses.nextElement());
            }
        }
        System.out.println("Here are the protocol familly supported by the local machine");
        for (StandardProtocolFamily family : StandardProtocolFamily.values()) {
            System.out.println(family);
        }

        InetAddress groupInetAddress = InetAddress.getByName("239.252.0.100");
        int groupPort = 7777;
        //A remplacer par eth en fonction
        NetworkInterface netif = NetworkInterface.getByName("lo");

        // Create listening socket that receives a multicast datagram
        // and prints its content on the standard output.
        var listeningDatagChannel = DatagramChannel.open(StandardProtocolFamily.INET);
        // The option must be set before the bind below so that several processes on the host can
        // share port 7777.
        listeningDatagChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        listeningDatagChannel.bind(new InetSocketAddress(groupPort));
        listeningDatagChannel.setOption(StandardSocketOptions.IP_MULTICAST_IF, netif);
        var key = listeningDatagChannel.join(groupInetAddress, netif);

        // Create and launch a listening thread
        var listeningThread = new Thread(() -> {
            try {
                // The buffer belongs to this thread alone; datagrams longer than 1024 bytes are
                // truncated by receive.
                ByteBuffer buff = ByteBuffer.allocateDirect(1024);
                while (!Thread.interrupted()) {
                    buff.clear();
                    var sender = listeningDatagChannel.receive(buff);
                    buff.flip();
                    // The sender is the sending channel's address and its assigned port, not 7777,
                    // because messages leave through the second channel.
                    System.out.println(sender + " > " + DEFAULT_CHARSET.decode(buff));
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        });
        //Demarage de thread
        listeningThread.start();
        // Create a socket to serve as sending socket
        var sendingDatagChannel = DatagramChannel.open(StandardProtocolFamily.INET);
        // Selects the interface that outgoing multicast datagrams use; bind(null) then picks a
        // local address and port.
        sendingDatagChannel.setOption(StandardSocketOptions.IP_MULTICAST_IF, netif);
        sendingDatagChannel.bind(null);

        // To send the content of messages to the group
        var group = new InetSocketAddress(groupInetAddress, groupPort);
        var scan = new Scanner(System.in);
        while (scan.hasNextLine()) {
            var line = scan.nextLine();
            // A fresh buffer is encoded for each line, so an empty line is sent as a zero-length
            // datagram.
            sendingDatagChannel.send(DEFAULT_CHARSET.encode(line), group);
        }

        // Clear resources
        key.drop();
        listeningDatagChannel.close();
        sendingDatagChannel.close();
        scan.close();
    }
}
