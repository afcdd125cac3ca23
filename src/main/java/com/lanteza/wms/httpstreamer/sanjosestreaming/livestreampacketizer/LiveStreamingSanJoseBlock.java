package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

// One block of bytes of a chunk; sent in order as the chunk's response body
public class LiveStreamingSanJoseBlock extends PacketFragment
{
	/**
	 * Spans len bytes of buffer starting at offset.
	 */
	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
