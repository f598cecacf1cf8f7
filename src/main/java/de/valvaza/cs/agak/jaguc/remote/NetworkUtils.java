/*
 * Finds an address string for this machine, plus a main method that prints it.
 */
package de.valvaza.cs.agak.jaguc.remote;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtils {

	public static String getIpAddress() throws UnknownHostException {
		String hostName = InetAddress.getLocalHost().getHostName();
		// Resolves the local host name to all of its addresses and keeps the first one that is not
		// loopback, in the order the resolver lists them.
		InetAddress[] allAddresses = InetAddress.getAllByName(hostName);
		String myIp = null;
		for (InetAddress addr : allAddresses) {
			if (!addr.isLoopbackAddress()) {
				myIp = addr.getHostAddress();
				break;
			}
		}
		// If every address is loopback, the host name itself is returned instead of an IP.
		return myIp != null ? myIp : hostName;
	}

	public static void main(String[] args) throws UnknownHostException {
		System.out.println("ipAddress = " + getIpAddress());
	}

}
