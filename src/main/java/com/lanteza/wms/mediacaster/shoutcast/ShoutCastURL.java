/*
 * A mutable holder for a ShoutCast source address made of IP or host, port, path, optional query
 * and optional credentials, rendered as text for display and for logging. The log form may resolve
 * the host name, while toString and getPathWithQuery only concatenate the stored fields.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.net.InetAddress;

/**
 * ShoutCastURL
 * Holds the parts of a ShoutCast URL; the port defaults to -1 ( meaning no setting)
 *
 */

public class ShoutCastURL
{	
	private String ip = null;
	private int port = -1;
	private String path = null;
	private String query = null;
	private String authority = null;

	public ShoutCastURL(String Ip, int Port, String Path) {
		this.ip = Ip;
		this.port = Port;
		this.path = Path;
	}

	public ShoutCastURL(String Ip, int Port, String Path, String authority) {
		this.ip = Ip;
		this.port = Port;
		this.path = Path;
		this.authority = authority;
	}
	
	public String getIp() {
		return ip;
	}	
	
	public void setIp(String Ip)
	{
		ip = Ip;
	}

	public String getPath() {
		return path;
	}
	
	public String getPathWithQuery()
	{
		// The query is appended only when it is non-null. A null path still concatenates as the
		// text "null".
		return path + (query == null ? "" : ("" + query));
	}

	public void setPath(String Path)
	{
		path = Path;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int Port)
	{
		port = Port;
	}
	
	/**
	 * Calls InetAddress.getByName, which can perform a DNS lookup, to add the resolved address
	 * when it differs from the stored ip. Any lookup failure is ignored and leaves the suffix
	 * empty.
	 */
	public String toLogString()
	{
		String address = "";
		if (ip != null)
		{
			try
			{			
				InetAddress inetAddress = InetAddress.getByName(ip);
				if (inetAddress != null)
				{
					address = inetAddress.getHostAddress();
					if (!ip.equals(address))
						address = "" + address + "";
					else
						address = "";
				}
			}
			catch (Exception e)
			{}
		}
		
		return Base64.getChars(45 * 19, "") + ip + address + "" + port + path + (query == null ? "" : ("" + query));
	}
	
	@Override
	public String toString()
	{
		
		// Unlike toLogString, this does no name resolution, so it never blocks on a lookup.
		return JSON.endsWith("", -39 - 35) + ip + "" + port + path + (query == null ? "" : ("" + query));
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	public String getAuthority()
	{
		return authority;
	}

	public void setAuthority(String authority)
	{
		this.authority = authority;
	}
}
