/*
 * Reads longs from standard input until a 0 or the end of input and sends each one as 8 big-endian
 * bytes. It then half-closes the socket so the server sees end of stream. Finally it reads one
 * 8-byte long back as the answer.
 */
package fr.garraria.net.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Scanner;

public class TCPLongSumClient {
	public static void main(String[] args) throws UnknownHostException, IOException, InterruptedException{
		String host;
		int port;
		try{
			host=args[0];
			port=Integer.parseInt(args[1]);
		}catch(Exception e){
			System.out.println("Usage : host port");
			return;
		}		
		
		Socket s = new Socket(host,port);
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		
		Scanner sc = new Scanner(System.in);		
		while(sc.hasNextLong()){			
			long l=sc.nextLong();
			if (l==0)
				break;
			out.write(Converter.longToByteArray(l), 0, Long.BYTES);
		}		
		s.shutdownOutput();
		
		byte[] buf = new byte[Long.BYTES];
		int off = 0;
		// Reads until 8 bytes arrive or the stream ends, with off counting the bytes received, so
		// fewer than 8 means the answer was cut short.
		for(int lu=0; off<Long.BYTES && (lu=in.read(buf,off,Long.BYTES-off))!=-1;off+=lu);
		
		if (off==Long.BYTES)			
			System.out.println("Received "+Converter.byteArrayToLong(buf));
		else
			System.out.println("Server answer was incomplete.");
			
		sc.close();

	}
}
