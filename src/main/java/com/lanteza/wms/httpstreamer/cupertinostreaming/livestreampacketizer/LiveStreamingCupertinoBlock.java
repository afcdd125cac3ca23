package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

// One block of bytes of a chunk; sent in order as the chunk's response body
public class LiveStreamingCupertinoBlock extends PacketFragment
{
	/**
	 * The chunk adds len to its size when this block is added.
	 */
	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
