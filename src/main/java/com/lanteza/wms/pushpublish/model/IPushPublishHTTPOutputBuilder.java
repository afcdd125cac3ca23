package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * An HTTP push (HLS, HDS or DASH) as the HTTP pusher drives it: turns the new chunks of a live stream
 * packetizer into output items and sends them to the ingest server.
 */
public interface IPushPublishHTTPOutputBuilder
{
	public IApplicationInstance getAppInstance();
	public String getSrcStreamName();
	public String getDstStreamName();
	public String getLiveStreamPacketizerName();
	/**
	 * The pusher holds this lock while it reads the last chunk id and creates the output item.
	 */
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer);
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer);
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer);
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer);
	/**
	 * lastChunkId is the last chunk already sent, -1 after a reset; a null result leaves it
	 * unchanged.
	 */
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastChunkId);
	public void sendOutput(PushPublishHTTPOutputItem outputItem, HTTPByteWriter writer, int chunkTimeoutLimit);
	public String getIngressDomain();
	public int getIngressPort();
	public int getMaxRetries();
	public int getConnectionTimeout();
	public int getReadWriteTimeout();
	public boolean isHttpWriterDebug();
	public boolean isDebugLog();
}
