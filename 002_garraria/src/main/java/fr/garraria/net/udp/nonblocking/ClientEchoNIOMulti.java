/*
 * Sends each standard-input line to every port from portMin to portMax on one host over a single
 * non-blocking channel, then waits on a selector for the echoes. Ports that have not yet answered
 * are tracked in a sorted set, and whatever remains in it is reported after the wait.
 */
package fr.garraria.net.udp.nonblocking;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.Charset;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

public class ClientEchoNIOMulti {
  public static final Charset DEFAULT_CHARSET = Charset.defaultCharset();
  public static final int BUFFER_SIZE = 1024;

  public static void usage() {
    System.out.println("Usage : ClientEchoNIOMulti server portMin portMax");
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 3) {
      usage();
      return;
    }
    int portMin = Integer.parseInt(args[1]);
    int portMax = Integer.parseInt(args[2]);

    DatagramChannel dc = DatagramChannel.open();
    // One slot per port, inclusive: ports 7000 to 7002 give 3. If portMax is below portMin the
    // size is negative and the allocation throws.
    InetSocketAddress[] server = new InetSocketAddress[portMax - portMin + 1];
    Selector selector = Selector.open();

    dc.configureBlocking(false);
    dc.bind(null);
    for (int i = 0; i < server.length; i++) {
      server[i] = new InetSocketAddress(args[0], portMin + i);
    }
    dc.register(selector, SelectionKey.OP_READ);

    ByteBuffer bb = ByteBuffer.allocate(BUFFER_SIZE);
    Scanner scan = new Scanner(System.in);
    while (scan.hasNextLine()) {
      ByteBuffer line = DEFAULT_CHARSET.encode(scan.nextLine());
      Set<Integer> silent = new TreeSet<>();
      for (InetSocketAddress dest : server) {
        // Rewinding restores position 0 after the previous send consumed the buffer, so every port
        // gets the same bytes.
        dc.send(line.rewind(), dest);
        silent.add(dest.getPort());
      }
      // Prints the echoes until every port has answered, or a second passes with no datagram
      while (!silent.isEmpty() && selector.select(1000) > 0) {
        // select only counts keys newly added to the selected set, so the key must be removed each
        // time or later readiness would return 0.
        selector.selectedKeys().clear();
        SocketAddress exp;
        // In non-blocking mode receive returns null once no datagram is pending, which ends the
        // drain.
        while ((exp = dc.receive(bb)) != null) {
          bb.flip();
          System.out.println(exp + " : " + DEFAULT_CHARSET.decode(bb));
          bb.clear();
          // Replies are matched by source port only; a duplicate or unexpected port makes remove a
          // no-op.
          silent.remove(((InetSocketAddress) exp).getPort());
        }
      }
      if (!silent.isEmpty()) {
        System.out.println("No answer from ports " + silent);
      }
    }
    dc.close();
  }
}
