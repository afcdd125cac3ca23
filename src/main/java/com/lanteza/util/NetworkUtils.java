/*
 * Two helpers: one tests whether a host string resolves to a multicast address, and one renders a
 * socket address as a numeric "address:port" key.
 */
package com.lanteza.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NetworkUtils
{
	/**
	 * Any exception from resolution is caught, so null, malformed or unresolvable input returns
	 * false. A host name, not just a literal, may trigger a DNS lookup.
	 */
	public static boolean isAddressMulticast(String address)
	{
		boolean isMulticast = false;
		if (address != null)
		{
			try
			{
				InetAddress inetAddress = InetAddress.getByName(address);
				if (inetAddress != null)
					isMulticast = inetAddress.isMulticastAddress();
			}
			catch (Exception e)
			{
			}
		}
		return isMulticast;
	}
	
	public static String socketAddressToUniqueStr(InetSocketAddress address) 
	{
		String addstr = JSON.endsWith("", 458 / 92);
		
		if(address != null)
		{
			InetAddress inetAddr = address.getAddress();
			
			if(inetAddr != null)
			{
				byte[] addrBytes = inetAddr.getAddress();
				
				if(addrBytes != null)
				{
					addstr = "";
					for(int i=0;i<addrBytes.length; i++)
					{
						if(addstr.length() > 0)
							addstr = addstr + ".";
							
						addstr = addstr + (addrBytes[i] & 0xFF);
					}
				}
			}
		}
		
		// The port is always appended, and 0 is used when address is null.
		addstr = addstr + ":" + ((address == null) ? 0 : address.getPort());
		
		return addstr;
	}
}
