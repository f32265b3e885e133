/*
 * A static check that scans the device's network interfaces and stops at the first one that is up
 * and not loopback. It tests only interface state, not whether any host can be reached.
 */
package com.quaritec.djremix_thomasarya_viral;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {

	private NetworkUtils() {}

	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isOnline() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		} catch (SocketException e) {
		}
		// A null interface list or a SocketException is read as offline.
		return false;
	}
}
