/*
 * Holds one H.264 reader packet with its alternate timecode, track index, timecode offset and
 * key-frame flag, all fixed at construction.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecodeAlt = 0;
	private int trackIndex = -1;
	private int timecodeOffset = 0;
	private boolean isKeyFrame = false;

	// timecodeAlt: presentation clock of the packet in 90kHz units
	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, int trackIndex, int timecodeOffset, boolean isKeyFrame)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.trackIndex = trackIndex;
		this.timecodeOffset = timecodeOffset;
		this.isKeyFrame = isKeyFrame;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	/**
	 * Reports 0 instead of failing when no packet is held, so callers can test the type without a
	 * null check first.
	 */
	public int getPacketType()
	{
		return packet == null ? 0 : packet.getType();
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}
}
