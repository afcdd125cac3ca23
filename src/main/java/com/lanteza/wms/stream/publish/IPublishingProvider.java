package com.lanteza.wms.stream.publish;

/**
 * A source of packets that a server-side stream publishes: a file or another live stream.
 */
public interface IPublishingProvider
{
	/**
	 * Hands the packets due by now to the publisher.
	 * @return false once the source has ended
	 */
	public boolean play(Publisher publisher);
	/**
	 * Times are in milliseconds. Stream multiplies its item times by 1000 unless they are already
	 * in milliseconds.
	 */
	public boolean seek(long absTimecode);
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStart);
	public void setSendOnMetadata(boolean sendOnMetadata);
	public void close();
}
