/*
 * Lists each network interface of the machine with its MTU and all its addresses, then, when a
 * host name or address is given as first argument, resolves it and reports which local interface,
 * if any, carries that address.
 */
package fr.garraria.net.inet;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class MyNetworkInterfaces {
	
	public static void main(String[] args) throws SocketException, UnknownHostException {
		System.out.println("My network interfaces are: ");
		Enumeration<NetworkInterface> netifs  = NetworkInterface.getNetworkInterfaces();
		while(netifs.hasMoreElements()) {
			NetworkInterface netif =  netifs.nextElement();
			System.out.println("Network interface: "+netif);
			System.out.println("MTU: "+netif.getMTU());
			// An interface can carry several addresses, IPv4 and IPv6 alike, so each is printed on
			// its own line.
			Enumeration<InetAddress> addresses = netif.getInetAddresses();
			while (addresses.hasMoreElements()) {
				
				System.out.println(addresses.nextElement());
			}
			System.out.println("---------------");
		}
		
		// Expects a host name or address as the first argument; the listing above runs first
		// regardless, and alone without one.
		if (args.length == 0) {
			return;
		}
		InetAddress addr = InetAddress.getByName(args[0]);
		// Returns null when no local interface holds the address, as for a remote host.
		NetworkInterface netif = NetworkInterface.getByInetAddress(addr);
		if (netif == null) {
			System.out.println(addr+" is not bound to any interface");
			return;
		}
		System.out.println(addr+" is bound to interface "+netif.getName());
	}

}
