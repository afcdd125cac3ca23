package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

/**
 * Hands the metadata packets a player needs when it starts to play a live stream.
 */
public interface IMediaStreamMetaDataProvider
{
	/**
	 * The packets go into the list that is passed in; the method returns nothing.
	 */
	public void onStreamStart(List<AMFPacket> metaDataPackets, long timecode);
}
