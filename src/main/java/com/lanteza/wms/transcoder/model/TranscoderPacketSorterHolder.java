/*
 * Collects an encoded packet as a list of fragments together with its type, timecode, extra data
 * and sender, then passes itself to that sender through send.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.Map;

/**
 * An encoded packet waiting in the packet sorter until it is handed to its destination's sender.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	/**
	 * Wall-clock milliseconds at which the holder was created, separate from the media timecode in
	 * packetTimecode.
	 */
	public long submitTimecode = System.currentTimeMillis();
	public long addIndex = 0;
	public Map<String, IAMFPacketExtraData> extraData = null;
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode, Map<String, IAMFPacketExtraData> extraData)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		this.extraData = extraData;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		// Records the array, offset and length as one fragment. Fragments stay in the order they
		// are added.
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}

	public void send()
	{
		// The sender must be non-null, or this throws NullPointerException.
		sender.addSorterPacket(this);
	}
}
