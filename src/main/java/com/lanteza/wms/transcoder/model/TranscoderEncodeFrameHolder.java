package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * An item in an encoder's queue: a pass-through packet, a decoded frame to encode or an onMetaData packet.
 */
public class TranscoderEncodeFrameHolder
{
	public AMFPacket packet = null;
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket onMetadataPacket = null;
	/**
	 * Stays -1 unless the onMetaData constructor sets it.
	 */
	public long timecode = -1;
	public boolean isSetDataFrame = false;

	/**
	 * Each constructor fills one payload and leaves the others null, so whichever field is
	 * non-null tells what kind of item this is.
	 */
	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}

	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		this.onMetadataPacket = onMetadataPacket;
		this.timecode = timecode;
		this.isSetDataFrame = isSetDataFrame;
	}
}
