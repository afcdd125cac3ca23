/*
 * Wraps one media packet with its timing, codec, key-frame and encryption details, or acts as a
 * group of such holders. A single holder takes its data length and duration from its packet unless
 * it is codec config. addHolder turns a holder into a group: the first child supplies the packet,
 * timecodes, metadata packet and duration, and each later child stretches the duration to that
 * child's end. Non-config children raise the packet count and data length. getFirstPacket and
 * getLastPacket walk through nested groups down to a leaf packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null; // for a group, the packet of the first added holder
	private AMFPacket metaDataPacket = null;
	
	private List<DvrPacketHolder> holders = null;
	/**
	 * -1 marks a timecode that has not been set.
	 */
	private long packetTimecode = -1L;
	private long packetTimecode90 = -1L;
	private long utcTimecode = -1L;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	/**
	 * Bytes counted for the packets held. An audio packet of codec 10 counts five bytes more than
	 * its size.
	 */
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
	
	public DvrPacketHolder()
	{
	}
	
	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		
		// Codec-config packets add no data length or duration.
		if (packet != null && !codecConfig)
		{
			this.dataLen += computePacketSize(packet);
			// Duration is taken from the packet's getTimecode value, cast to int.
			this.duration = (int)packet.getTimecode();
		}
	}

	private final int computePacketSize(AMFPacket packet)
	{
		// For example, a type-8 packet of audio codec 10 with getSize 200 counts as 205. Every
		// other packet counts its plain size.
		int ret = packet.getSize();
		// audio packet with AAC codec
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			ret += 5;
		return ret;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}
	
	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}
	
	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}
	
	public long getUtcTimecode()
	{
		return utcTimecode;
	}
	
	/**
	 * Only non-config children raise packetCount and dataLen, so a group's count can be lower than
	 * the size of its list. A non-config child must carry a packet, since its size is read.
	 */
	public void addHolder(DvrPacketHolder holder)
	{
		if (this.holders == null)
			this.holders = new ArrayList<DvrPacketHolder>();
		
		this.holders.add(holder);
		if (!holder.isCodecConfig())
		{
			this.packetCount++;
			this.dataLen += computePacketSize(holder.getPacket());
		}
		
		// Only the packet, timecodes, metadata packet and duration are copied from the first
		// child. Codec, type, key, config flag and UTC timecode keep the group's own values.
		if (this.holders.size() == 1)
		{
			this.packet = holder.packet;
			this.packetTimecode = holder.packetTimecode;
			this.packetTimecode90 = holder.packetTimecode90;
			this.metaDataPacket = holder.metaDataPacket;
			this.duration = holder.duration;
		}
		else if (this.holders.size() > 1)
		{
			// For children added in time order, the duration runs from the group's first timecode
			// to the end of the newest child. For example, first at 1000 and a child at 1040 with
			// duration 20 gives 60.
			this.duration = (int)(holder.packetTimecode - this.packetTimecode + holder.duration);		
		}
	}
	
	public boolean isGroup()
	{
		return (this.holders != null);
	}
	
	public List<DvrPacketHolder> getHolders()
	{
		return this.holders;
	}

	public int getPacketCount()
	{
		return this.packetCount;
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
	
	public int getDuration()
	{
		return duration;
	}

	public int getDataLen()
	{
		return this.dataLen;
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

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
	
	/**
	 * Recurses into the last child until it reaches a holder that is not a group. A group's list
	 * is never empty, because addHolder creates it and adds to it in the same call.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			return getLastPacket(holders.get(holders.size()-1));
		}
		return holder.getPacket();
	}
	
	/**
	 * Same descent as getLastPacket, but it follows the first child at each level.
	 */
	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			return getFirstPacket(holders.get(0));
		}
		return holder.getPacket();
	}

	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		
		encryptions.addEncryption(encryption);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptionList)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		
		encryptions.addEncryptions(encryptionList);
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	@Override
	public String toString()
	{
		String keyStr = String.format(JSON.endsWith("", 59 - -5), (key ? Base64.getChars(-59 - 14, "") : ""), (this.codecConfig ? Base64.getChars(11 * 23, "") : ""));
		String codecStr = "";
        // Types 8 and 9 pick a codec label. Any other type leaves it empty.
        if (this.type == 8)
        	codecStr = "";
        else if (this.type == 9)
        	codecStr = "";
        
		String str = String.format(JSON.endsWith("", 96 + 115), codecStr,
				packetTimecode, utcTimecode,
				duration, keyStr, codec, this.packetCount,
				dataLen, this.encryptions.size(), this.packet);

		return str;
	}
}
