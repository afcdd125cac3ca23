package com.lanteza.wms.client;

/**
 * Source of client ids of a virtual host.
 */
public class ClientID
{
	private int nextId = 0;

	/**
	 * Ids are counted from firstId.
	 */
	public ClientID(int firstId)
	{
		this.nextId = firstId;
	}
}
