// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.data;

public final class Protocol
{
	public static final Protocol HTTP = new Protocol("http", "HTTP");
	public static final Protocol HTTPS = new Protocol("https", "HTTPS");

	private final String schemeName;
	private final String name;

	private Protocol(String schemeName, String name)
	{
		this.schemeName = schemeName;
		this.name = name;
	}

	public String getSchemeName()
	{
		return schemeName;
	}

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return name;
	}
}
