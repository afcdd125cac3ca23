/*
 * Mutable holder for one MP4 fragment sample: type, timecode, composition time offset, frame type
 * and the sample's bytes as a fragment list, which the packet creates itself and never replaces.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public class MP4MediaPacket implements IMP4MediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private int ctts = 0;
	private int frameType = 0;
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	// total byte count of the fragments
	public int getSize()
	{
		// Nothing is cached, so the size follows whatever is added to the list returned by
		// getFragmentList.
		return fragmentList.size();
	}
}
