/*
 * Runs a blocking TCP password-check server that serves one client at a time. At startup, launch
 * loads the file's login$password lines into a map. It then loops: it accepts a connection and
 * calls serve, which decodes frames one after another through readFrame. readFrame uses typed read
 * helpers that share one input buffer, and serve answers each frame with a 9-byte reply. End of
 * stream, a bad string size or an unknown opcode ends that client's session, and launch then
 * closes the connection and resets the buffer before the next accept.
 */
package fr.garraria.net.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerMDP {
	private static final Logger logger = Logger.getLogger(ServerMDP.class.getName());
	private static final int BUFFER_SIZE = 1024;

	private final ServerSocketChannel serverSocketChannel;
	/**
	 * Shared input buffer, kept in write mode between reads. Its capacity also caps the string
	 * size readString accepts.
	 */
	private final ByteBuffer buff = ByteBuffer.allocateDirect(BUFFER_SIZE);
    /**
     * Reply frame: one status byte (1 accepted, 0 refused) then the 8-byte request id, big-endian
     * by ByteBuffer default, hence capacity 9.
     */
    private final ByteBuffer buffOut = ByteBuffer.allocateDirect(9);
	private final Path filename;
	private final HashMap<String, String> passwords = new HashMap<String, String>();

	/**
	 * Connection currently served; set by launch and used by readFully and both write helpers.
	 */
	private SocketChannel client;

	public ServerMDP(int port, Path filename) throws IOException {
        serverSocketChannel = ServerSocketChannel.open();
        serverSocketChannel.bind(new InetSocketAddress(port));
		this.filename = filename;
		logger.info(this.getClass().getName() + " starts on port " + port + "with file " + filename);
	}

	private void readInfo() throws IOException {
		var lines = Files.readAllLines(filename, StandardCharsets.UTF_8);
		for(var l : lines) {
			// Limit 2 splits only on the first '$', so "a$b$c" gives login "a" and password "b$c".
			// A line without '$' yields one element and rejects the whole file. A repeated login
			// overwrites the earlier entry.
			var arr = l.split("\\$", 2);
			if(arr.length != 2)
				throw new IllegalArgumentException();
			passwords.put(arr[0], arr[1]);
		}
	}

	private void writeKo(long id) throws IOException {
        buffOut.clear();
        // Status 0 means refused; the id is echoed so the client can match the reply to its
        // request.
        buffOut.put((byte) 0);
        buffOut.putLong(id);
        buffOut.flip();
        client.write(buffOut);
	}
	
	private void writeOk(long id) throws IOException {
        buffOut.clear();
        buffOut.put((byte) 1);
        buffOut.putLong(id);
        buffOut.flip();
        client.write(buffOut);
	}
	
	public void launch() throws IOException {
		logger.info("Server started");
		try {
			// Passwords load before any accept, so a missing or malformed file stops the server
			// before any session opens.
			readInfo();	
		}catch(IOException e) {
			System.out.printf("Cannot open file : " + filename);
			return ;
		}catch(IllegalArgumentException e) {
			System.out.println("Badly formed file : " + filename);
			return ;
		}
		
		while (!Thread.interrupted()) {
			// Blocks until a client connects; the next client waits until this one's session ends.
			client = serverSocketChannel.accept();
			try {
				logger.info("Connection accepted from " + client.getRemoteAddress());
				serve();
			} catch (IOException e) {
				logger.log(Level.INFO, "Connection terminated with client by IOException", e);
			} catch(InterruptedException e) {
				logger.info("Server interrupted");
				return ;
			}
			finally {
				// Runs on every exit path, so a failed or finished client never holds the single
				// client slot, nor leaves bytes of a frame to the next client.
				silentlyClose(client);
				client = null;
				buff.clear();
			}
		
		}
	}

	private void serve() throws IOException, InterruptedException {
		while(!Thread.interrupted()) {
			var frameOpt = readFrame();
			if(frameOpt.isEmpty()) 
				return;
			
			if(frameOpt.get() instanceof RequestAuth) {
				var auth = (RequestAuth) frameOpt.get();
				var actualPassword = passwords.get(auth.login);
				System.out.println("actualPassword : " + (actualPassword != null ? "****" : null));
				// Accepted only when the login exists and the password matches exactly. An unknown
				// login is refused too.
				if(actualPassword != null && actualPassword.equals(auth.password)) 
					writeOk(auth.id);
				else
					writeKo(auth.id);
			}
			
			if(frameOpt.get() instanceof RequestLogin) {
				var login = (RequestLogin) frameOpt.get();
				// A login frame only checks that the login is in the file; no password is
				// compared.
				if(passwords.get(login.login) == null)
					writeKo(login.id);
				else
					writeOk(login.id);
			}
			
		}
	}

	// Tools for reading

	private Optional<Byte> readByte() throws IOException {
		// These read helpers expect buff in write mode. The limit is narrowed to the exact byte
		// count wanted so readFully stops there. flip then exposes those bytes, and compact
		// returns buff to write mode with nothing left over.
		if (buff.position() < Byte.BYTES) { // va lire le premier byte
			buff.limit(Byte.BYTES);
			if (!  readFully())
				return Optional.empty(); // on est pas alles jusqu'au bout
		}
		try {
			buff.flip();
			return Optional.of(buff.get());
		} finally {
			buff.compact();
		}
	}

	private Optional<Integer> readInt() throws IOException {
		if (buff.position() < Integer.BYTES) { 
			buff.limit(Integer.BYTES);
			if (!  readFully())
				return Optional.empty(); 
		}
		try {
			buff.flip();
			return Optional.of(buff.getInt());
		} finally {
			buff.compact();
		}
	}

	private Optional<Long> readLong() throws IOException {
		if (buff.position() < Long.BYTES) { 
			buff.limit(Long.BYTES);
			if (!  readFully())
				return Optional.empty(); 
		}
		try {
			buff.flip();
			return Optional.of(buff.getLong());
		} finally {
			buff.compact();
		}
	}

	// For Strings
	private Optional<String> readUTF8Bytes(int size) throws IOException {
		if(buff.position() < size) {
			buff.limit(size);
			if(! readFully())
				return Optional.empty();
		}
		try {
			buff.flip();
			// Decodes every byte up to size. For size 0, readFully returns at once and the result
			// is the empty string.
			return Optional.of(StandardCharsets.UTF_8.decode(buff).toString());
		}finally {
			buff.compact();
		}
	}

	// 1 . Read the size of the string -> Integer
	// 2 . Read the string's bytes -> String
	private Optional<String> readString() throws IOException {
		var sizeOpt = readInt();
		if(sizeOpt.isEmpty()) {
			System.out.println("Unable to read string size");
			return Optional.empty();
		}
		// readUTF8Bytes sets the limit to size, which must not exceed the buffer capacity. So a
		// size of 1025, or any negative size, ends the frame here.
		if(sizeOpt.get() < 0 || sizeOpt.get() > BUFFER_SIZE) {
			System.out.println("Invalid string size : " + sizeOpt.get());
			return Optional.empty();
		}
		System.out.println("\tsize : " + sizeOpt.get());
		var bytesOpt = readUTF8Bytes(sizeOpt.get());
		
		if(bytesOpt.isEmpty()) {
			System.out.println("Unable to read the string bytes");
			return Optional.empty();
		}
		System.out.println("\tcontent : " + bytesOpt.get());
		return bytesOpt;
	}

	/**
	 * Body of opcode 2: an 8-byte id, then one length-prefixed string. If any piece is missing the
	 * frame is empty, which ends the session.
	 */
	private Optional<Request> readFrameLogin() throws IOException {
		var idOpt = readLong();
		
		if(idOpt.isEmpty()) {
			System.out.println("Unable to read to id");
			return Optional.empty();
		}
		System.out.println("Id : " + idOpt.get());
		var loginOpt = readString();
		if(loginOpt.isEmpty()) {
			System.out.println("Unable to read to login");
			return Optional.empty();
		}
		System.out.println("Login : " + loginOpt.get());
		return Optional.of(new RequestLogin(idOpt.get(), loginOpt.get()));
	}

	/**
	 * Body of opcode 1: an 8-byte id, then login and password as length-prefixed UTF-8 strings, in
	 * that order.
	 */
	private Optional<Request> readFrameAuth() throws IOException {
		var idOpt = readLong();
		if(idOpt.isEmpty()) {
			System.out.println("Unable to read to id");
			return Optional.empty();
		}
		System.out.println("Id : " + idOpt.get());
		var loginOpt = readString();
		if(loginOpt.isEmpty()) {
			System.out.println("Unable to read to login");
			return Optional.empty();
		}
		System.out.println("Login : " + loginOpt.get());
		var passwordOpt = readString();
		if(passwordOpt.isEmpty()) {
			System.out.println("Unable to read to password");
			return Optional.empty();
		}
		System.out.println("Password : ****");
		return Optional.of(new RequestAuth(idOpt.get(), loginOpt.get(), passwordOpt.get()));
	}

	/**
	 * An empty result stands for end of stream, a bad field or an unknown opcode. serve handles
	 * all of them as the end of the session.
	 */
	private Optional<Request> readFrame() throws IOException {
		var opcodeOpt = readByte();
		if(opcodeOpt.isEmpty()) 
			return Optional.empty();
		
		switch(opcodeOpt.get()) {
		case 1:
			System.out.println("Receiving frame with opcode " + opcodeOpt.get());
			return readFrameAuth();
		case 2:
			System.out.println("Receiving frame with opcode " + opcodeOpt.get());
			return readFrameLogin();
		default:
			System.out.println("Invalid opcode : " + opcodeOpt.get());
			return Optional.empty();
		}
	}

	private void silentlyClose(SocketChannel sc) {
		if (sc != null) {
			try {
				sc.close();
			} catch (IOException e) {
				// ignore exception
			}
		}
	}

	/**
	 * Fill the ByteBuffer as much as possible the underlying SocketChannel premise
	 * : the buffer in write mode postcondition : the buffer in write mode or a
	 * IOException has been launched.
	 * 
	 * @return true if the buffer has been filled false if read return -1.
	 * @throws IOException
	 */
	private boolean readFully() throws IOException {
		while (buff.hasRemaining()) {
			// Returns false only when the peer closes the stream before the limit is reached.
			// Bytes already read stay in buff until launch clears it.
			if (client.read(buff) == -1) {
				return false;
			}
		}
		return true;
	}

	private static void usage() {
		System.out.println("ServerMDP port passwordsfile");
	}

	/**
	 * Main of the password server
	 *
	 * @param args
	 *            : port passwordsfile
	 * @throws IOException
	 * @throws NumberFormatException
	 */
	public static void main(String[] args) throws NumberFormatException, IOException {
		if (args.length != 2) {
			usage();
			return;
		}

		// A non-numeric port makes main throw NumberFormatException.
		new ServerMDP(Integer.parseInt(args[0]), Paths.get(args[1])).launch();
	}
}
