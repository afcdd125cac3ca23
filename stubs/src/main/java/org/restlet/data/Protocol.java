// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.data;

public final class Protocol
{
	public static final Protocol HTTP = new Protocol("http", "HTTP", 80);
	public static final Protocol HTTPS = new Protocol("https", "HTTPS", 443);

	private final String schemeName;
	private final String name;
	private final int defaultPort;

	private Protocol(String schemeName, String name, int defaultPort)
	{
		this.schemeName = schemeName;
		this.name = name;
		this.defaultPort = defaultPort;
	}

	public String getSchemeName()
	{
		return schemeName;
	}

	public String getName()
	{
		return name;
	}

	public int getDefaultPort()
	{
		return defaultPort;
	}

	public String toString()
	{
		return name;
	}
}
