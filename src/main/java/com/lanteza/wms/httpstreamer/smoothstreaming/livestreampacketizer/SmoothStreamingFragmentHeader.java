package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

// moof box (and mdat header) of a fragment
public class SmoothStreamingFragmentHeader
{
	/**
	 * Null until setHeaderData; the packet handler sets it right after building the box bytes.
	 */
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
