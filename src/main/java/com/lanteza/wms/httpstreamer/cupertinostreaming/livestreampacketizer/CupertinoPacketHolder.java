/*
 * Wraps one AMF media packet with its type, codec, config and key flags, and timecodes in two
 * units, or acts as a group of such holders. Once addHolder has been called, the packet count,
 * data length and duration come from the grouped children. Before that, they come from the single
 * packet. Codec info is kept as a plain Object set through audio or video overloads.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private int type = 0;
	private int codec = -1;
	private boolean isCodecConfig = false;
	private boolean isKey = false;
	private long timecode = 0;
	/**
	 * Timestamp in 90 ticks per millisecond, the unit the two-argument constructor divides by 90
	 * to get timecode.
	 */
	private long timecode90 = 0;
	/**
	 * Holds either audio or video codec info, whichever setter ran last; callers must check the
	 * type.
	 */
	private Object codecInfo = null;
	/**
	 * Null until the first addHolder, which is what switches every aggregate method to group mode.
	 */
	private List<CupertinoPacketHolder> holders = null;

	public CupertinoPacketHolder()
	{
	}

	/**
	 * Derives the millisecond timecode by integer division, e.g. 180045 gives 2000, so
	 * sub-millisecond ticks are dropped. Type is taken from the packet; a null packet leaves type
	 * 0.
	 */
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		this.timecode = timecode90 / 90;
		if (packet != null)
			this.type = packet.getType();
	}

	/**
	 * Takes both timecodes as given with no check that timecode90 equals timecode times 90.
	 */
	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isCodecConfig = isCodecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	/**
	 * The list is created lazily on first add; duplicates and nulls are accepted as is.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();
		holders.add(holder);
	}

	// the grouped holders; a single packet holder is a group of itself
	public List<CupertinoPacketHolder> getHolders()
	{
		if (holders == null)
		{
			// A new list on each call, so changes to it never reach this holder. It is empty when
			// the packet is null.
			List<CupertinoPacketHolder> self = new ArrayList<CupertinoPacketHolder>();
			if (packet != null)
				self.add(this);
			return self;
		}
		return holders;
	}

	public int getPacketCount()
	{
		// 0 for a lone holder with no packet, 1 with a packet, or the child count once grouped;
		// children are counted even if their own packet is null.
		return holders == null ? (packet == null ? 0 : 1) : holders.size();
	}

	/**
	 * Recurses through children, so nested groups add up; e.g. children of 400 and 350 bytes give
	 * 750.
	 */
	public int getDataLen()
	{
		if (holders != null)
		{
			int len = 0;
			for (CupertinoPacketHolder holder : holders)
				len += holder.getDataLen();
			return len;
		}
		return packet == null ? 0 : packet.getSize();
	}

	/**
	 * Needs at least two children, else 0; it assumes they were added in time order, e.g. first at
	 * 1000 and last at 1064 gives 64.
	 */
	public long getDuration()
	{
		if (holders == null || holders.size() < 2)
			return 0;
		return holders.get(holders.size()-1).getTimecode() - holders.get(0).getTimecode();
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isCodecConfig()
	{
		return isCodecConfig;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public Object getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
