package com.lanteza.wms.transcoder.model;

/**
 * One destination's data (metadata) pass-through within a transcoder session.
 */
public class TranscoderSessionDataEncode
{
	private String name = null;
	private Object lock = new Object();

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Swaps the monitor that callers synchronize on; name is not guarded by it.
	 */
	public void setLock(Object parentLock)
	{
		this.lock = parentLock;
	}

	public Object getLock()
	{
		return lock;
	}
}
