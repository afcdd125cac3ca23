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

	@Test
	public void aacSecondAUWithCTSDeltaIsTimedFromPacketTimestamp()
	{
		RTPTrack track = track(1000);
		// the fmtp lengths are read under hidden names, empty here: one entry sets every length to 8 bits
		track.addTrackInfo("", "8");
		RTPDePacketizerMPEG4AAC depacketizer = new RTPDePacketizerMPEG4AAC();
		depacketizer.init(context, new RTPDePacketizerItem("aac", "aac"));
		// AU headers (62 bits): size 4, index 0, no CTS, no DTS, RAI 0, state 0; size 4, index delta 0, CTS delta 100, no DTS, RAI 0, state 0
		String bits = "00000100" + "00000000" + "000" + "00000000" + "00000100" + "00000000" + "1" + "01100100" + "00" + "00000000" + "00";
		// payload: AU-headers-length in bits, the AU headers, 3 bytes skipped for the header length setting, two 4 byte AUs
		int[] payload = new int[2 + 8 + 3 + 8];
		payload[1] = 62;
		for (int i = 0; i < 8; i++)
			payload[2 + i] = Integer.parseInt(bits.substring(8 * i, 8 * i + 8), 2);
		for (int i = 13; i < payload.length; i++)
			payload[i] = i;
		byte[] p = rtp(2000, payload);
		depacketizer.handleRTPPacket(null, track, p, 0, p.length);
		assertEquals(2100, depacketizer.getAdjTimecode(track));
	}

	@Test
	public void latmWithoutStreamMuxConfigGetsDefaultCodecConfig()
	{
		RTPTrack track = track(32000);
		RTPDePacketizerMPEG4LATM depacketizer = new RTPDePacketizerMPEG4LATM();
		depacketizer.init(context, new RTPDePacketizerItem("latm", "latm"));
		byte[] p = rtp(32000, 5, 1, 2, 3, 4, 5);
		depacketizer.handleRTPPacket(null, track, p, 0, p.length);
		assertArrayEquals(new byte[]{0x12, (byte)0x90}, track.getCodecConfig()); // AAC LC, 32 kHz, stereo
	}

	@Test
	public void h263PacketGivesAdjustedTimecode()
	{
		RTPTrack track = track(90000);
		RTPDePacketizerRFC2190H263 depacketizer = new RTPDePacketizerRFC2190H263();
		depacketizer.init(context, new RTPDePacketizerItem("h263", "h263"));
		byte[] p = rtp(180000, 0x04, 0x00, 0x80, 0x02, 0x08, 0x00, 0x00, 0x00); // picture start, no extra header
		depacketizer.handleRTPPacket(null, track, p, 0, p.length);
		assertEquals(2000, depacketizer.getAdjTimecode(track));
	}
}
