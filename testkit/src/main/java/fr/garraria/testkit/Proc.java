package fr.garraria.testkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Shared by the parts' tests: runs a command as the README does, a child
 * "java -cp <part>/target/classes <class> <args>", feeds its standard input and reads its output
 * (standard error included). Every wait is bounded by WAIT_MS.
 */
public final class Proc implements AutoCloseable {
	public static final Path ROOT = Paths.get(System.getProperty("user.dir")).getParent();
	public static final long WAIT_MS = 10_000;
	private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

	private final List<String> command;
	private final StringBuffer out = new StringBuffer();
	private Process process;
	private Writer in;
	private Thread reader;

	private Proc(List<String> command) throws IOException {
		this.command = command;
		start();
	}

	private void start() throws IOException {
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		pb.environment().put("LC_ALL", "C.UTF-8");
		process = pb.start();
		in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		reader = new Thread(() -> {
			try (Reader r = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
				char[] buf = new char[4096];
				for (int n; (n = r.read(buf)) != -1;) {
					out.append(buf, 0, n);
				}
			} catch (IOException e) {
				// the child is gone
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** java with these arguments, e.g. a single-file program of stubs/. */
	public static Proc java(Object... args) throws IOException {
		List<String> command = new ArrayList<>(List.of(JAVA));
		Arrays.stream(args).map(String::valueOf).forEach(command::add);
		return new Proc(command);
	}

	/** java -cp <part>/target/classes fr.garraria.<cls> args */
	public static Proc run(String part, String cls, Object... args) throws IOException {
		List<Object> all = new ArrayList<>(List.of("-cp", ROOT.resolve(part).resolve("target/classes"),
				"fr.garraria." + cls));
		all.addAll(Arrays.asList(args));
		return java(all.toArray());
	}

	/** Writes each line to the standard input. */
	public Proc send(String... lines) throws IOException {
		for (String line : lines) {
			in.write(line + "\n");
		}
		in.flush();
		return this;
	}

	/** Waits until the output holds text times times, and returns the output. */
	public String await(String text, int times) {
		until(() -> count(out.toString(), text) >= times, () -> "no " + times + " \"" + text + "\" in:\n" + out);
		return out.toString();
	}

	public String await(String text) {
		return await(text, 1);
	}

	/** Closes the standard input, waits for the end of the command and returns its output. */
	public String end() throws InterruptedException {
		try {
			in.close();
		} catch (IOException e) {
			// it has already ended
		}
		return awaitEnd();
	}

	/** Waits for the end of the command, its standard input left open, and returns its output. */
	public String awaitEnd() throws InterruptedException {
		if (!process.waitFor(WAIT_MS, TimeUnit.MILLISECONDS)) {
			throw new AssertionError("still running:\n" + out);
		}
		reader.join(WAIT_MS);
		return out.toString();
	}

	public String out() {
		return out.toString();
	}

	/** Kills the command and waits for its end, so that its ports are free again. */
	@Override
	public void close() throws InterruptedException {
		process.destroyForcibly().waitFor(WAIT_MS, TimeUnit.MILLISECONDS);
	}

	/** What the call prints on System.out. */
	public static String printed(Runnable call) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			call.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	public static int count(String s, String text) {
		int n = 0;
		for (int i = s.indexOf(text); i >= 0; i = s.indexOf(text, i + 1)) {
			n++;
		}
		return n;
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Waits until a TCP connect to the port succeeds. */
	public static void awaitTcp(int port) {
		until(() -> {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		}, () -> "nothing listens on " + port);
	}

	/**
	 * Waits until binding the UDP port fails: this server holds it. The server is started again if
	 * it has ended, as it does when it binds the port while the probe holds it.
	 */
	public void awaitBound(int port) {
		until(() -> {
			if (!process.isAlive()) {
				restart();
			}
			try {
				new DatagramSocket(port).close();
				return false;
			} catch (IOException e) {
				return true;
			}
		}, () -> "nothing holds " + port + ":\n" + out);
	}

	private void restart() {
		try {
			reader.join(WAIT_MS);
			out.setLength(0);
			start();
		} catch (IOException | InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Sends data to localhost:port from ds and returns the reply, or null after waitMs. */
	public static byte[] ask(DatagramSocket ds, int port, byte[] data, int waitMs) throws IOException {
		sendTo(ds, port, data);
		return receive(ds, waitMs);
	}

	public static void sendTo(DatagramSocket ds, int port, byte[] data) throws IOException {
		ds.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
	}

	/** The next datagram ds receives, or null after waitMs. */
	public static byte[] receive(DatagramSocket ds, int waitMs) throws IOException {
		byte[] buf = new byte[4096];
		DatagramPacket dp = new DatagramPacket(buf, buf.length);
		ds.setSoTimeout(waitMs);
		try {
			ds.receive(dp);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return Arrays.copyOf(buf, dp.getLength());
	}

	private static void until(BooleanSupplier done, Supplier<String> failure) {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(failure.get());
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
