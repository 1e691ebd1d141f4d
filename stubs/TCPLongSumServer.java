// Stand-in for the TCP long-sum server that 001 and 002 net.tcp.TCPLongSumClient talk to, which
// the project does not hold: it reads big-endian longs until the client half-closes its output,
// then answers their sum as one long and closes. Clients are served one after the other.
// Run: java stubs/TCPLongSumServer.java port
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPLongSumServer {
	public static void main(String[] args) throws IOException {
		try (ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]))) {
			while (true) {
				try (Socket s = ss.accept()) {
					DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
					long sum = 0;
					try {
						while (true) {
							sum += in.readLong();
						}
					} catch (EOFException e) {
						// the client half-closed its output
					}
					new DataOutputStream(s.getOutputStream()).writeLong(sum);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
