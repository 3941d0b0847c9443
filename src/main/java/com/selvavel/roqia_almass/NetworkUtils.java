/*
 * Looks for a network by scanning the network interfaces: one interface that is up and not
 * loopback is enough, even if it has no route out. A null enumeration or a SocketException counts
 * as no network.
 */
package com.selvavel.roqia_almass;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {
	private NetworkUtils() {
	}
	/**
	 * True when some network interface other than loopback is up.
	 */
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if(ni.isUp() && !ni.isLoopback())
					return true;
			}
		}
		catch(SocketException e) {
			// no interface can be read: no network
		}
		return false;
	}
}
