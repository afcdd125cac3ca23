package com.lanteza.wms.netconnection;

/**
 * Source of net connection ids of a virtual host.
 */
public class NetConnectionID
{
	private int nextId = 0;

	public NetConnectionID(int firstId)
	{
		this.nextId = firstId;
	}

	/**
	 * Returns the current id, then advances it. Synchronized, so concurrent callers never get the
	 * same id.
	 */
	public synchronized int incNetConnectionID()
	{
		return nextId++;
	}
}
