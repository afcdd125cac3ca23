/*
 * Wraps one AMFPacket with its timing, codec and flag metadata, or groups several such holders
 * into one unit whose totals grow as members are added. A constructor or addHolder measures each
 * packet that is not codec config with measurePacket and adds the result to dataLen, and addHolder
 * also counts those members in packetCount. The first holder added to a group supplies the group's
 * packet and both timecodes, and each later one resets duration to its own timecode minus the
 * group's start. Setters let callers overwrite any of these values afterwards, including dataLen.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	/**
	 * Member holders when this instance is a group; it stays null until the first addHolder call,
	 * and isGroup tests exactly that.
	 */
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	/**
	 * Span in timecode units from the first member to the most recently added one; it stays 0 for
	 * a single packet or a one-member group.
	 */
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	/**
	 * Counts only added members that are not codec config, so it can be lower than holders.size().
	 */
	private int packetCount = 0;
	private boolean forceFlush = false;
	/**
	 * Running sum of measurePacket over the counted packets; codec config packets add nothing.
	 */
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	public LiveStreamPacketizerPacketHolder()
	{
	}
	
	public LiveStreamPacketizerPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if (packet != null) 
		{
			this.dataLen += measurePacket(packet);
		}
	}
	
	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// A codec config packet is stored but left out of the data length.
		if (packet != null && !codecConfig) 
		{
			this.dataLen += measurePacket(packet);
		}
	}
	
	/**
	 * Returns the packet size, plus 5 when the packet is type 8 audio whose FLV audio codec id is
	 * 10. For example, a 200-byte packet of that kind measures 205, and any other packet measures
	 * its plain size.
	 */
	private final int measurePacket(AMFPacket packet)
	{
		int size = 0;
		
		int packetSize = packet.getSize();
		
		// Check for AAC audio
		if (packet.getType() == 8)
		{
			int audioCodecId = FLVUtils.getAudioCodec(packet);
			if (audioCodecId == 10)
			{
				// AAC packets are counted with 5 extra bytes
				packetSize += 5;
			}
		}
		
		size += packetSize;

		return size;
	}

	/**
	 * Returns the AMFPacket.
	 * @return the AMFPacket
	 */
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	/**
	 * Sets the timecode
	 * 
	 * @param timecode The timecode for this audio or video packet
	 * @see #getTimecode() 
	 */
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	/**
	 * Returns the timecode for this audio or video packet.
	 * @return the timecode
	 * @see #setTimecode(long) 
	 */
	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public void addHolder(LiveStreamPacketizerPacketHolder packetHolder)
	{
		// Creating the list lazily makes this holder a group on the first call, even when the
		// added holder is codec config.
		if (this.holders == null) holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		holders.add(packetHolder);
		if (!packetHolder.isCodecConfig())
		{
			packetCount++;
			// measurePacket calls getSize on the member's packet, so a member that is not codec
			// config must carry a packet.
			dataLen += measurePacket(packetHolder.getPacket());
		}
		// Example: members at timecodes 1000, 1040 and 1080 leave timecode at 1000, and the last
		// add sets duration to 80.
		if (holders.size() == 1)
		{
			this.packet = packetHolder.packet;
			this.timecode = packetHolder.timecode;
			this.timecode90 = packetHolder.timecode90;
		}
		else if (holders.size() > 1)
			this.duration = (int)(packetHolder.timecode - this.timecode);
	}
	
	public boolean isGroup()
	{
		if (holders != null)
			return true;
		return false;
	}

	public int getDuration()
	{
		return duration;
	}

	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	@Override
	public String toString()
	{
		// Formats the metadata fields in this order into the pattern; packet, holders and
		// codecInfo are not included.
		return String.format(JSON.endsWith("", -12), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}
	
}
