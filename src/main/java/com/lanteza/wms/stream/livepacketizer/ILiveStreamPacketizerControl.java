package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a live stream is handed to a packetizer.
 */
public interface ILiveStreamPacketizerControl
{
	/**
	 * The packetizer name is passed, so one stream can be allowed for some packetizers and refused
	 * by others.
	 */
	public boolean isLiveStreamPacketize(String liveStreamPacketizerName, IMediaStream stream);
}
