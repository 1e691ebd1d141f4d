/*
 * Joins a multicast group on the given port and prints each datagram it receives there as sender
 * host, port and text. Meanwhile a daemon thread sends every console line to the group from a
 * second, separate socket. launch starts that sender thread and then runs the receive loop on the
 * calling thread. The two threads share the multicast socket: when console input ends, the
 * sender's finally closes it, which makes the blocked receive fail and ends launch.
 */
package fr.garraria.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Scanner;

public class MulticastDiscussion implements Runnable {
  /**
   * Incoming datagrams longer than 512 bytes are truncated to fit the receive buffer.
   */
  private static final int MAX_DATA_SIZE = 512;
  private static final Charset CHARSET = Charset.forName("UTF-8");
  private static final Object BYE = "BYE!";
  private final InetAddress groupAddress;
  private final int groupPort;
  private final MulticastSocket msocket;
  
  public MulticastDiscussion(InetAddress groupAddress, int port) throws IOException {
    this.groupAddress = groupAddress;
    this.groupPort = port;
    this.msocket = new MulticastSocket(port);
    msocket.joinGroup(groupAddress);
  }
  public void launch() throws IOException {
    Thread t = new Thread(this);
    // As a daemon, the sender thread, blocked on console input, does not keep the JVM alive once
    // launch returns.
    t.setDaemon(true);
    t.start();
    try {
      byte[] buffer = new byte[MAX_DATA_SIZE];
      DatagramPacket datag = new DatagramPacket(buffer, buffer.length);
      String msg;
      // The loop stops after a datagram whose text is exactly BYE!, which is printed like any
      // other message.
      do {
        if (Thread.currentThread().isInterrupted()) {
          break;
        }
        // receive shrinks the packet length to the size of the last datagram, so it is reset each
        // time; otherwise one short message would truncate every longer one after it.
        datag.setLength(MAX_DATA_SIZE);
        msocket.receive(datag);
        // get the data
        // (sender_hostname):(src port) > (msg)
        msg = new String(buffer, 0, datag.getLength(), CHARSET);
        System.out.println(datag.getAddress().getCanonicalHostName() + ":" + datag.getPort() + " > " + msg);
      } while (!BYE.equals(msg));
    }
    catch (SocketException se) {
      se.printStackTrace();
      System.out.println("Good bye!");
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
    }
    finally {
      try {
        msocket.leaveGroup(groupAddress);
        System.out.println("group left");
      } catch (IOException e) {
      }
      msocket.close();
      System.out.println("multicast socket closed");
    }
  }
  @Override
  public void run() {
    try (DatagramSocket ds = new DatagramSocket();
        Scanner sc = new Scanner(System.in)) {
      // display some info to the client
      System.out.println("I'm bound to " + ds.getLocalSocketAddress());
      // build the reusable datagram packet with an empty payload
      DatagramPacket dp = new DatagramPacket(new byte[0], 0, groupAddress, groupPort);
      // loop on lines sent by the user on the console
      while (sc.hasNextLine()) {
        String line = sc.nextLine();
        // setData also sets the length to the whole array, so each packet carries exactly the
        // bytes of the current line.
        dp.setData(line.getBytes(CHARSET));
        // send the packet
        ds.send(dp);
      }
    }
    catch (SocketException se) {
      se.printStackTrace();
      System.out.println("Good bye!");
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
    }
    finally {
      try {
        msocket.leaveGroup(groupAddress);
        System.out.println("group left");
      } catch (IOException e) {
      }
      msocket.close();
      System.out.println("multicast socket closed");
    }
  }
  
  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("Usage: java fr.garraria.net.udp.MulticastDiscussion <groupAddr> <groupPort>");
      return;
    }
    MulticastDiscussion discussion = new MulticastDiscussion(
        InetAddress.getByName(args[0]), 
        Integer.parseInt(args[1]));
    discussion.launch();
  }
}
