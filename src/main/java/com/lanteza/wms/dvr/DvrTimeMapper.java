package com.lanteza.wms.dvr;

/**
 * Maps packet timecodes onto the continuous DVR timeline: a packet time maps to
 * dvrTime + (packetTime - mappedPacketTime) of the current mapping. After a reset the next packet
 * time asked for is mapped to the given next DVR time. Before any mapping getDvrTime(long) answers -1.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = -1;
	private boolean isMapped = false;
	private boolean mapNextPacket = false;

	/**
	 * A new mapper holds only the next DVR time, so getDvrTime(long) answers -1 until setMapping
	 * or resetNextDvrTime is called.
	 */
	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.isMapped = true;
		this.mapNextPacket = false;
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.mapNextPacket = true;
	}

	public synchronized long getDvrTime(long packetTime)
	{
		// After a reset, this packet time becomes the anchor and maps exactly to the stored next
		// DVR time.
		if (mapNextPacket)
			setMapping(this.dvrTime, packetTime);
		if (!isMapped)
			return -1L;
		// With DVR time 5000 mapped at packet time 2000, packet time 2500 maps to 5500. Earlier
		// packet times give smaller values.
		return this.dvrTime + (packetTime - this.packetTime);
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}
}
