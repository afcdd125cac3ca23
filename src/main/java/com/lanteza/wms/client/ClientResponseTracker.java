package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks one response written to a client: its size, the bytes still to be written, the
 * packets still queued, when sending started and ended, and what the players put in it.
 */
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Each length adds to both size and remaining; the result is the bytes still to write.
	 */
	public synchronized long incTotalSize(int len)
	{
		size += len;
		remaining += len;
		return remaining;
	}

	public synchronized void decRemaingSize(long len)
	{
		remaining -= len;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	/**
	 * After adding 1000 bytes and subtracting 400, remaining is 600 and 400 counts as sent.
	 */
	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	/**
	 * The two times are -1 until set, and their setters do not take the lock.
	 */
	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
