/*
 * Checks RTP packetizers in two ways: the RTP packets they write for one frame, and the SDP text
 * in their describe info. amf builds an AMF packet from int byte values. packetize runs that
 * packet through a packetizer on an interleaved track with RTCP output stubbed out, then splits
 * the written bytes back into single RTP packets. The tests read header and payload fields at
 * fixed offsets of those packets, or search the SDP string for rate and size forms.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Packetizer output: SDP description lines and RTP payloads. */
public class RTPPacketizerTest
{
	/**
	 * Each int is cast to its low byte, so values above 127 such as 0xaf can be listed without
	 * casts; the packet length is the number of values.
	 */
	private static AMFPacket amf(int type, int... v)
	{
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte)v[i];
		AMFPacket p = new AMFPacket(type, 1, r.length);
		p.setDataBuffer(r);
		return p;
	}

	/** Sends the packet through the packetizer on an interleaved track; returns the RTP packets written. */
	private static List<byte[]> packetize(RTPPacketizerBase packetizer, AMFPacket packet, int timescale)
	{
		// The track gets a stream and the stream gets a session before any packet is handled;
		// interleaved mode is set because the loop below reads the output as interleaved frames.
		RTPStream rtpStream = new RTPStream(new RTPContext(null), "s1");
		rtpStream.setSession(new RTPSession("sess"));
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		track.setTimescale(timescale);
		track.setInterleaved(true);
		// This RTCP sender writes nothing and returns 0, so the wire holds only the RTP data
		// frames.
		packetizer.rtcpSender = new RTPPacketizerRTCPSender() { public int sendRTCP(OutputStream o, IRTPPacketizer p, IMediaStream s, RTPTrack t, AMFPacket a, long tc) { return 0; } };
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(wire, null, track, packet, 1000);
		byte[] out = wire.toByteArray();
		List<byte[]> rtp = new ArrayList<byte[]>();
		// Each frame is a 4 byte header with the payload length in its bytes 2 and 3, followed by
		// the RTP packet; a 1368 byte packet at pos 0 moves pos to 1372, and the loop stops once
		// fewer than 4 bytes remain.
		for (int pos = 0; pos + 4 <= out.length; pos += 4 + BufferUtils.byteArrayToInt(out, pos + 2, 2))
			rtp.add(Arrays.copyOfRange(out, pos + 4, pos + 4 + BufferUtils.byteArrayToInt(out, pos + 2, 2)));
		return rtp;
	}

	@Test
	public void mp3FrameLargerThanAPacketCarriesFragmentOffsets()
	{
		// One leading byte precedes 2000 payload bytes; only the 2000 are split, as the last
		// packet's length shows.
		int[] frame = new int[1 + 2000];
		frame[0] = 0x2f;
		List<byte[]> rtp = packetize(new RTPPacketizerRFC2250MP3(), amf(8, frame), 90000);
		assertEquals(2, rtp.size());
		// RFC 2250: 16 bits zero, then the fragment offset, after the 12 byte RTP header
		assertEquals(0, BufferUtils.byteArrayToInt(rtp.get(0), 12, 4));
		// The second fragment starts at byte 1356 of the frame data, so the first packet carried
		// bytes 0 to 1355.
		assertEquals(1356, BufferUtils.byteArrayToInt(rtp.get(1), 12, 4));
		// Bytes 2 and 3 of the RTP header hold the sequence number.
		assertEquals(2, BufferUtils.byteArrayToInt(rtp.get(1), 2, 2));
		// Each packet starts with 12 RTP header bytes and 4 fragment header bytes, which leaves
		// 2000 - 1356 = 644 payload bytes for the second packet.
		assertEquals(2000 - 1356, rtp.get(1).length - 16);
	}

	@Test
	public void h265SmallUnitsAndAnEndOfSequenceUnitGoInOneAggregationPacket()
	{
		// three 6 byte IDR units and a 2 byte end-of-sequence unit
		int[] unit = {0, 0, 0, 6, 0x26, 0x01, 1, 2, 3, 4};
		// The frame holds 5 leading bytes, three 10 byte length-prefixed units and the 6 byte
		// end-of-sequence unit, 41 bytes in all.
		int[] frame = new int[5 + 3 * unit.length + 6];
		frame[0] = 0x1c;
		frame[1] = 1;
		for (int i = 0; i < 3; i++)
			System.arraycopy(unit, 0, frame, 5 + i * unit.length, unit.length);
		System.arraycopy(new int[]{0, 0, 0, 2, 0x48, 0x01}, 0, frame, 5 + 3 * unit.length, 6);
		List<byte[]> rtp = packetize(new RTPPacketizerRFCXXXXH265(), amf(9, frame), 90000);
		assertEquals(1, rtp.size());
		byte[] p = rtp.get(0);
		// The packet is a 12 byte RTP header and a 2 byte aggregation header, then each unit with
		// a 2 byte size in place of its 4 byte length: 3 * (2 + 6) + (2 + 2) = 28, so 42 bytes in
		// all.
		assertEquals(12 + 2 + 3 * 8 + 4, p.length);
		assertEquals(0x6001, BufferUtils.byteArrayToInt(p, 12, 2));
		// The end-of-sequence unit comes last, as the size 0x0002 followed by its two bytes.
		assertEquals(0x00024801, BufferUtils.byteArrayToInt(p, p.length - 4, 4));
	}

	@Test
	public void describeSeparatesClockRateFromChannelsAndWidthFromHeight()
	{
		// AAC LC, 44.1 kHz, stereo
		String latm = new RTPPacketizerMPEG4LATM().getDescribeInfo(null, null, null, amf(8, 0xaf, 0x00, 0x12, 0x10), 0, -1).getSDPStr();
		// The rate and channel count must appear joined by a slash, as in an rtpmap line.
		assertTrue(latm, latm.contains("44100/2"));
		// MPEG-1 layer 3, 44.1 kHz, joint stereo
		String mp3 = new RTPPacketizerRFC2250MP3().getDescribeInfo(null, null, amf(8, 0x2f, 0xff, 0xfb, 0x90, 0x44), null, 0, -1).getSDPStr();
		assertTrue(mp3, mp3.contains("44100/2"));
		String aac = new RTPPacketizerMPEG4AAC().getDescribeInfo(null, null, null, amf(8, 0xaf, 0x00, 0x12, 0x10), 0, -1).getSDPStr();
		assertTrue(aac, aac.contains("44100/2"));
		// Speex, stereo flag set
		String speex = new RTPPacketizerSpeex().getDescribeInfo(null, null, amf(8, 0xb3, 0), null, 0, 16000).getSDPStr();
		// 16000 is not in the packet bytes; it matches the rate passed as the last argument.
		assertTrue(speex, speex.contains("16000/2"));
		// AVC sequence header of a 1280x720 stream
		AMFPacket avcc = amf(9, 0x17, 0, 0, 0, 0, 0x01, 0x64, 0x00, 0x1f, 0xff, 0xe1, 0x00, 0x1a,
			0x67, 0x64, 0x00, 0x1f, 0xac, 0xd9, 0x40, 0x50, 0x05, 0xbb, 0x01, 0x10, 0x00, 0x00, 0x03, 0x00, 0x10, 0x00, 0x00, 0x03, 0x03, 0xc0, 0xf1, 0x83, 0x19, 0x60,
			0x01, 0x00, 0x06, 0x68, 0xeb, 0xe3, 0xcb, 0x22, 0xc0);
		String h264 = new RTPPacketizerRFC3984H264().getDescribeInfo(null, null, null, avcc, 0, 90000).getSDPStr();
		// Both forms must appear: one gives the height before the width, the other the width
		// before the height.
		assertTrue(h264, h264.contains("720,1280") && h264.contains("1280-720"));
	}
}
