package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * The 16 bit RTP sequence number of the last packet of a track, extended to a long that keeps counting across
 * wrap-arounds (RFC 3550 appendix A.1). A late packet from before a wrap keeps its place in the previous cycle.
 */
public class RTPSequence
{
	private long cycles = 0;
	private int lastSeq = -1;
	private long value = -1;

	public void handleRTPPacket(RTPTrack track, byte[] data, int offset, int length)
	{
		// Too short to hold a sequence number; the previous value stays.
		if (length < 4)
			return;
		int seq = ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
		if (lastSeq < 0)
		{
			lastSeq = seq;
			value = seq;
			return;
		}

		// A drop of more than 0x8000 means a forward wrap: last 65530 and seq 5 give value 65541.
		// A rise of more than 0x8000 is a late packet from the previous cycle and leaves lastSeq
		// alone.
		int delta = seq - lastSeq;
		if (delta < -0x8000)
		{
			cycles += 0x10000;
			lastSeq = seq;
			value = cycles + seq;
		}
		else if (delta > 0x8000)
			value = cycles - 0x10000 + seq;
		else
		{
			if (delta > 0)
				lastSeq = seq;
			value = cycles + seq;
		}
	}

	public long longValue()
	{
		return value;
	}
}
