package com.lanteza.wms.client;

/**
 * Ties a connection to the counters that count it: it is counted once (accepted or rejected)
 * and released once.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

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

	/**
	 * Marks the connection as counted; false when it was counted before.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Returns {was counted, was accepted} and clears both.
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}
}
