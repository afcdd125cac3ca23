/*
 * MP4 media packet whose payload can be replaced by a separately set fragment list, as repeater
 * deserialization does; until one is set the parent's list is used, and the size always comes from
 * whichever list is in use.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;

public class SmoothStreamingMediaPacket extends MP4MediaPacket
{
	private PacketFragmentList fragmentList = null;

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	@Override
	public PacketFragmentList getFragmentList()
	{
		return fragmentList != null ? fragmentList : super.getFragmentList();
	}

	@Override
	public int getSize()
	{
		return getFragmentList().size();
	}
}
