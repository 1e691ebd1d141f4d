package fr.garraria.net.udp.nonblocking;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Selector;
import java.nio.charset.Charset;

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
    @SuppressWarnings("unused")
    InetSocketAddress[] server = new InetSocketAddress[portMax - portMin];
    Selector.open();

    // Non-blocking and bound to an ephemeral local port; the server name and port range come from
    // the command line.
    dc.configureBlocking(false);
    dc.bind(null);

    }
}
