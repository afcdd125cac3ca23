package com.lanteza.wms.client;

/**
 * Ties a connection to the counters that count it: it is counted once (accepted or rejected)
 * and released once.
 */
public class ConnectionHolder extends LicenseHolder
{
	private IClient client = null;
	/**
	 * Stays 0 until set; the counted and accepted flags live in LicenseHolder.
	 */
	private int connectionType = 0;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}
}
