/*
 * Reports whether the device seems online using only the local interface list. The first interface
 * that is up and not loopback ends the scan with true. Listing failures count as offline.
 */
package com.fentetro.songs.lasthits;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils
{
	/**
	 * True when a network interface other than loopback is up. No host is contacted.
	 */
	public static boolean isOnline()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if(networkInterface.isUp() && networkInterface.isLoopback() == false)
					return true;
			}
		}
		catch(SocketException e)
		{
			// No interfaces can be listed, so count the device as offline.
		}
		return false;
	}
}
