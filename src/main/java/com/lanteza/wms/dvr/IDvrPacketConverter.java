package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Declares how packet holders become DVR chunks per media type, plus a metadata chunk for a single
 * onMetadata packet.
 */
public interface IDvrPacketConverter
{
	public DvrChunk createDvrVideoChunk(long dvrTime, int index, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrAudioChunk(long dvrTime, int index, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrDataChunk(long dvrTime, int index, int duration, DvrPacketHolder holder);
	/**
	 * Unlike the media methods, this one takes a single packet and its packet time instead of an
	 * index, duration and holder.
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long packetTime, AMFPacket packet);
}
