package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * Audio and video depacketizers fed single RTP packets, timed by RTP timestamp (no sender report needed), and
 * the adjusted timecode that RTCP event listeners ask them for once packets have come in.
 */
public class RTPDePacketizerAudioVideoTest
{
	private final RTPContext context = new RTPContext(null);

	private RTPTrack track(int timescale)
	{
		final IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, (p, m, a) -> {
			if (m.getName().equals("getMediaIOPerformance"))
				return new IOPerformanceCounter();
			Class<?> r = m.getReturnType();
			if (!r.isPrimitive() || r == void.class)
				return null;
			return r == boolean.class ? (Object)false : r == int.class ? (Object)0 : r == long.class ? (Object)0L : (Object)0.0;
		});
		RTPStream rtpStream = new RTPStream(context, "s1") { public IMediaStream getStream() { return stream; } };
		rtpStream.setSession(new RTPSession("sess"));
		rtpStream.setAVSyncMethod(3); // RTP timestamps, no sender report needed
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		track.setTimescale(timescale);
		track.setChannelCount(1);
		return track;
	}

	/** An RTP packet with the given timestamp, sequence number 1 and the payload bytes. */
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

	private long adjTimecodeAfter(IRTPDePacketizer depacketizer, IRTPTimecodeProvider provider, RTPTrack track, byte[] packet)
	{
		depacketizer.init(context, new RTPDePacketizerItem("d", "d"));
		assertEquals(-1, provider.getAdjTimecode(track));
		depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		return provider.getAdjTimecode(track);
	}

	@Test
	public void mp3DepacketizerAnswersTheTimecodeOfTheLastPacket()
	{
		RTPDePacketizerRFC2250MP3 d = new RTPDePacketizerRFC2250MP3();
		// RFC 2250 header (fragment offset 0), then an MPEG-1 layer III frame header
		assertEquals(2000, adjTimecodeAfter(d, d, track(90000), rtp(180000, 0, 0, 0, 0, 0xff, 0xfb, 0x90, 0x64, 0, 0)));
	}

	@Test
	public void mpeg4VideoDepacketizerAnswersTheTimecodeOfTheLastPacket()
	{
		RTPDePacketizerRFC3106MPEG4 d = new RTPDePacketizerRFC3106MPEG4();
		// start of a VOP
		assertEquals(3000, adjTimecodeAfter(d, d, track(90000), rtp(270000, 0, 0, 1, 0xb6, 0x10)));
	}

	@Test
	public void speexDepacketizerAnswersTheTimecodeOfTheLastPacket()
	{
		RTPDePacketizerSpeex d = new RTPDePacketizerSpeex();
		assertEquals(500, adjTimecodeAfter(d, d, track(16000), rtp(8000, 0x1e, 0x9d, 0x42, 0x7f)));
	}

	@Test
	public void adpcmDepacketizerAnswersTheTimecodeOfTheLastPacket()
	{
		RTPDePacketizerADPCM d = new RTPDePacketizerADPCM();
		assertEquals(1000, adjTimecodeAfter(d, d, track(8000), rtp(8000, 1, 2, 3, 4)));
	}

	@Test
	public void mpeg2VideoDepacketizerAnswersTheTimecodeOfTheLastPacket()
	{
		RTPDePacketizerRFC2250MPEG2 d = new RTPDePacketizerRFC2250MPEG2();
		// RFC 2250 video header (I picture, start of a slice), then a slice start code
		assertEquals(2000, adjTimecodeAfter(d, d, track(90000), rtp(180000, 0, 0, 0x11, 0, 0, 0, 1, 1)));
	}

	@Test
	public void screenCodecDepacketizerAnswersTheTimecodeOfTheLastPacket()
	{
		RTPDePacketizerScreenCodec d = new RTPDePacketizerScreenCodec();
		// first packet of a key frame, then frame bytes
		assertEquals(1000, adjTimecodeAfter(d, d, track(90000), rtp(90000, 0x60, 0, 1, 2, 3)));
	}

	@Test
	public void sorensonVideo3DepacketizerAnswersTheTimecodeOfTheLastPacket()
	{
		RTPDePacketizerSorensonVideo3 d = new RTPDePacketizerSorensonVideo3();
		assertEquals(1000, adjTimecodeAfter(d, d, track(90000), rtp(90000, 0x40, 1, 2, 3)));
	}

	@Test
	public void g711PacketGivesAdjustedTimecode()
	{
		RTPDePacketizerG711ALaw d = new RTPDePacketizerG711ALaw();
		assertEquals(2000, adjTimecodeAfter(d, d, track(8000), rtp(16000, new int[160])));
	}

	@Test
	public void aacSecondAUWithCTSDeltaIsTimedFromPacketTimestamp()
	{
		RTPTrack track = track(1000);
		// the fmtp lengths are read under hidden names, empty here: one entry sets every length to 8 bits
		track.addTrackInfo("", "8");
		// AU headers (62 bits): size 4, index 0, no CTS, no DTS, RAI 0, state 0; size 4, index delta 0, CTS delta 100, no DTS, RAI 0, state 0
		String bits = "00000100" + "00000000" + "000" + "00000000" + "00000100" + "00000000" + "1" + "01100100" + "00" + "00000000" + "00";
		// payload: AU-headers-length in bits, the AU headers, 3 bytes skipped for the header length setting, two 4 byte AUs
		int[] payload = new int[2 + 8 + 3 + 8];
		payload[1] = 62;
		for (int i = 0; i < 8; i++)
			payload[2 + i] = Integer.parseInt(bits.substring(8 * i, 8 * i + 8), 2);
		for (int i = 13; i < payload.length; i++)
			payload[i] = i;
		RTPDePacketizerMPEG4AAC d = new RTPDePacketizerMPEG4AAC();
		assertEquals(2100, adjTimecodeAfter(d, d, track, rtp(2000, payload)));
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
		RTPDePacketizerRFC2190H263 d = new RTPDePacketizerRFC2190H263();
		// picture start, no extra header
		assertEquals(2000, adjTimecodeAfter(d, d, track(90000), rtp(180000, 0x04, 0x00, 0x80, 0x02, 0x08, 0x00, 0x00, 0x00)));
	}
}
