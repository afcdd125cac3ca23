/*
 * Synchronized counters for one outgoing response: the bytes still to be written and the write
 * requests in flight, plus send and completion timestamps.
 */
package com.lanteza.wms.rtp.model;

/**
 * Tracks the bytes and write requests of one RTSP/RTP response on its way out of the socket.
 */
public class RTPResponseTracker
{
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;

	/**
	 * Adds size to the byte count and returns the new total.
	 */
	public synchronized long incTotalSize(int size)
	{
		remaining += size;
		return remaining;
	}

	/**
	 * Subtracts size from the byte count and returns the new total.
	 */
	public synchronized long decRemaingSize(long size)
	{
		remaining -= size;
		return remaining;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized int incPacketCount()
	{
		return ++packetCount;
	}

	public synchronized int decPacketCount()
	{
		return --packetCount;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

}
