package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

/** Audio and video depacketizers fed single RTP packets, timed by RTP timestamp (no sender report needed). */
public class RTPDePacketizerAudioVideoTest
{
	private final RTPContext context = new RTPContext(null);

	private RTPTrack track(int timescale)
	{
		RTPStream rtpStream = new RTPStream(context, "s1");
		rtpStream.setSession(new RTPSession("sess"));
		rtpStream.setAVSyncMethod(3);
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		track.setTimescale(timescale);
		return track;
	}

	/** RTP header (version 2, sequence 1, the given timestamp) followed by the payload bytes. */
	private static byte[] rtp(long timestamp, int... payload)
	{
		byte[] p = new byte[12 + payload.length];
		p[0] = (byte)0x80;
		p[3] = 1;
		for (int i = 0; i < 4; i++)
			p[4 + i] = (byte)(timestamp >> (24 - 8 * i));
		for (int i = 0; i < payload.length; i++)
			p[12 + i] = (byte)payload[i];
		return p;
	}

	@Test
	public void g711PacketGivesAdjustedTimecode()
	{
		RTPTrack track = track(8000);
		RTPDePacketizerG711ALaw depacketizer = new RTPDePacketizerG711ALaw();
		depacketizer.init(context, new RTPDePacketizerItem("pcma", "pcma"));
		byte[] p = rtp(16000, new int[160]);
		depacketizer.handleRTPPacket(null, track, p, 0, p.length);
		assertEquals(2000, depacketizer.getAdjTimecode(track));
	}
}
