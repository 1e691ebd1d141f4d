/*
 * Runs a line-based TCP service that echoes each received line in upper case, with four accept
 * strategies: one client at a time, a new thread per client, a new thread per client capped by a
 * semaphore, and a fixed set of threads started up front. Every strategy passes accepted sockets
 * to serve and registers them in clientSet, so shutdown can close the listening socket and then
 * each open connection. main uses the bounded strategy and lets a keyboard thread call shutdown
 * when "kill" is typed.
 */
package fr.garraria.net.tcp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class TCPUpperCaseServer {
	
	/**
	 * Read timeout in milliseconds for each client socket: a client silent for 100 seconds makes
	 * readLine throw SocketTimeoutException, which ends its session.
	 */
	private static final int TIMEOUT = 100000;
	public static final int DEFAULT_CLIENT_NBR = 5;
	
	/**
	 * A received line ending with this suffix ends the session after its upper-cased echo has been
	 * sent.
	 */
	private static final String END_SIGN = ".";
	
	private final ServerSocket serverSocket;
	
	private final Charset charset;
	
	private final int maxClient;
	
	/**
	 * Fair semaphore with maxClient permits; only the bounded strategy acquires and releases it.
	 */
	private final Semaphore semaphore;
	
	/**
	 * Sockets currently being served, guarded by the set's own monitor, which shutdown also holds
	 * while closing them.
	 */
	private final Set<Socket> clientSet = new HashSet<Socket>();

	public TCPUpperCaseServer(int listeningPort, String charsetName) throws IOException{
		this(listeningPort,charsetName,DEFAULT_CLIENT_NBR);
	}
	public TCPUpperCaseServer(int listeningPort, String charsetName, int maxClient)
			throws IOException {
		this.maxClient = maxClient;
		
		semaphore = new Semaphore(maxClient,true);
		
		serverSocket = new ServerSocket(listeningPort);
		charset = Charset.forName(charsetName);
	}
	
	/**
	 * Reads lines decoded with the server charset and writes each back upper-cased, flushing per
	 * line so the client sees each answer before it sends more. Returns when the peer closes its
	 * output (readLine gives null), when a line ends with END_SIGN, or when the thread's interrupt
	 * flag is found set; Thread.interrupted also clears that flag. Closing the socket is left to
	 * the caller.
	 */
	void serve(Socket client) throws IOException{
		BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(),charset));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(client.getOutputStream(),charset));
		String line = null;
		while(!Thread.interrupted() && (line = reader.readLine()) != null){
			System.out.println(client.getRemoteSocketAddress()+" send: "+line);
			String upperCaseLine = line.toUpperCase();
			
			writer.write(upperCaseLine);
			writer.newLine();
			writer.flush();
			if( line.endsWith(END_SIGN)){
				break;
			}
		}
	}
	
	
	/**
	 * Serves clients one after another on the calling thread, so a second client waits in the
	 * accept backlog until the first session ends. Once shutdown closes the server socket, the
	 * blocked accept throws and the exception leaves this method.
	 */
	public void launchIterative() throws IOException{
		while(!Thread.interrupted()){
			Socket client = serverSocket.accept(); //Get a new client 
			// Checking isClosed under the clientSet lock pairs with shutdown, which closes the
			// server socket before taking that lock: a client accepted during shutdown is either
			// added before shutdown walks the set and closed there, or sees the closed socket and
			// closes itself.
			synchronized(clientSet){
				if(serverSocket.isClosed()){
					client.close();
					return;
				}
				clientSet.add(client);
			}
			System.out.println("New client accepted : "+client.getRemoteSocketAddress());
			try{ //Try to serve the client
				client.setSoTimeout(TIMEOUT);
				serve(client);
			}catch (SocketTimeoutException ste){
				System.err.println("Timeout connection with "+client.getRemoteSocketAddress());
			}catch(IOException ioe){
				ioe.printStackTrace();
			}finally{
				// Runs on every outcome, so the socket is closed and removed from clientSet; close
				// failures are ignored because the session is over anyway.
				System.err.println("Trying to close the connection with "+client.getRemoteSocketAddress());
				try {
					client.close();
				} catch (IOException e) {}

				synchronized(clientSet){
					clientSet.remove(client);
				}
			}
		}
	}
	
	public void launchConcurrentOnDemand() throws IOException{
		while(!Thread.interrupted()){
			Socket client = serverSocket.accept(); // Get a new client
			System.out.println("New client accepted : "+client.getRemoteSocketAddress());
			synchronized(clientSet){
				if(serverSocket.isClosed()){
					client.close();
					return;
				}
				clientSet.add(client);
			}
			// Each client gets its own new thread with no upper bound, and the loop goes straight
			// back to accept.
			Thread clientThread =new Thread(()->{ //Try to serve the client
				try{ 
					client.setSoTimeout(TIMEOUT);
					serve(client);
				}catch (SocketTimeoutException ste){
					System.err.println("Timeout connection with "+client.getRemoteSocketAddress());
				}catch(IOException ioe){
					ioe.printStackTrace();
				}finally{
					System.err.println("Trying to close the connection with "+client.getRemoteSocketAddress());
					try {
						client.close();
					} catch (IOException e) {}
					synchronized(clientSet){
						clientSet.remove(client);
					}
				}
			});
			clientThread.start();
		}
		
	}
	public void launchConcurrentOnDemandBounded() throws IOException, InterruptedException{
		while(!Thread.interrupted()){
			// The permit is taken before accept, so with maxClient 5 a sixth connection is not
			// accepted until a worker's finally block releases a permit.
			semaphore.acquire(); //limit the number of concurrent clients
			Socket client = serverSocket.accept(); //Get a new client 
			System.out.println("New client accepted : "+client.getRemoteSocketAddress());
			synchronized(clientSet){
				if(serverSocket.isClosed()){
					client.close();
					return;
				}
				clientSet.add(client);
			}
			Thread clientThread =new Thread(()->{ //Try to serve the client
				try{ 
					client.setSoTimeout(TIMEOUT);
					serve(client);
				}catch (SocketTimeoutException ste){
					System.err.println("Timeout connection with "+client.getRemoteSocketAddress());
				}catch(IOException ioe){
					ioe.printStackTrace();
				}finally{
					System.err.println("Trying to close the connection with "+client.getRemoteSocketAddress());
					try {
						client.close();
					} catch (IOException e) {}
					synchronized(clientSet){
						clientSet.remove(client);
					}
					// Released last, after the socket is closed and removed from the set.
					semaphore.release();
				}
			});
			clientThread.start();
		}
		
	}
	
	/**
	 * Starts maxClient threads and returns at once; each thread accepts and serves clients in turn
	 * until accept throws, for example after shutdown closes the server socket.
	 */
	public void launchConcurrentFixedPrestartedPool() {
		for(int i=0;i<maxClient;i++){
			new Thread(()->{
				while(!Thread.interrupted()){
					Socket client = null;
					synchronized(serverSocket){ //Manage the concurrent access to serverSocket.accept(): only one thread at the time is waiting for accepting
						try {
							client = serverSocket.accept(); // Get a new client 
							System.out.println("New client accepted : "+client.getRemoteSocketAddress());
						} catch (IOException e) {
							e.printStackTrace(System.err); //Thread ends, e.g. when the socket is closed by the shutdown 
							return;
						}
					}
					synchronized(clientSet){
						if(serverSocket.isClosed()){
							try {
								client.close();
							} catch (IOException e) {}
							return;
						}
						clientSet.add(client);
					}
					try{ //Try to serve the client
						client.setSoTimeout(TIMEOUT);
						serve(client);
					}catch (SocketTimeoutException ste){
						System.err.println("Timeout connection with "+client.getRemoteSocketAddress());
					}catch(IOException ioe){
						ioe.printStackTrace();
					}finally{
						System.err.println("Trying to close the connection with "+client.getRemoteSocketAddress());
						try {
							client.close();
						} catch (IOException e) {}
						synchronized(clientSet){
							clientSet.remove(client);
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Closes the listening socket first so no new client gets registered, then closes each
	 * registered socket, which makes the serving threads' blocked reads fail. Holding the lock
	 * while iterating makes their finally blocks wait before removing entries.
	 */
	public void shutdown(){
		try {
			serverSocket.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		synchronized(clientSet){
			for (Socket client : clientSet) {
				if(client!=null){
					System.out.println("Shuting down connection with "+client.getRemoteSocketAddress());
					try {
						client.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Arguments are the maximum client count, the port and the charset name, in that order.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		
		int maxClient = Integer.parseInt(args[0]);
		int listeningPort = Integer.parseInt(args[1]);
		
		TCPUpperCaseServer server = new TCPUpperCaseServer(listeningPort,args[2],maxClient);
		
		Thread kbdReader = new Thread(()->{
			Scanner sc = new Scanner(System.in);
			System.out.println("Enter \"kill\" to kill the server");
			while(sc.hasNextLine()){
				String line = sc.nextLine();
				if("kill".equalsIgnoreCase(line)){
					server.shutdown();
				}
			}
			System.out.println("Server shut down");
			sc.close();
		});
		// Daemon, so it does not keep the JVM alive; its closing message prints only once standard
		// input ends, not when kill is typed.
		kbdReader.setDaemon(true);
		kbdReader.start();
		
		// Blocks until shutdown closes the server socket; accept then throws and the exception
		// ends main.
		server.launchConcurrentOnDemandBounded();
	}
}
