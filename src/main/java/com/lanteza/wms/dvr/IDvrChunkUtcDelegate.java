package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Declares a pluggable hook, created by class name, that picks a chunk's UTC time from first audio
 * and video data.
 */
public interface IDvrChunkUtcDelegate
{
	public long determineUtcTime(long utcTime, long audioCode, long firstAudioUtc, AMFPacket firstAudioPacket, long videoCode, long firstVideoUtc, AMFPacket firstVideoPacket);
}
