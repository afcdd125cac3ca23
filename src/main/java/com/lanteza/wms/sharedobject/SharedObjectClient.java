package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;

/**
 * A client that joined a shared object, with the version of the object it has seen.
 */
public class SharedObjectClient
{
	private IClient client = null;
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	/**
	 * Casts to the concrete Client, so a wrapped IClient of any other implementation throws
	 * ClassCastException here.
	 */
	public Client getClient()
	{
		return (Client)client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
