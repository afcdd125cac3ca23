/*
 * Checks a media round trip. Packetizers turn AMF packets into interleaved RTP and RTCP bytes,
 * split sorts those bytes into packets, and a depacketizer feeds the packets back into a proxied
 * IMediaStream. That proxy stores its addVideoData and addAudioData slices in written and logs its
 * timecode and start calls in calls. track builds one stream proxy and RTPStream on its first
 * call, so the sending and receiving tracks of a test share the written buffer, the call log and
 * streamAnswers. The tests check RTP headers, the counts in an RTCP sender report and the bytes
 * that reach the stream.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRTCPSender;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** RTP packetizer -> interleaved RTP/RTCP -> depacketizer -> live stream writes (job 8). */
public class RTPRoundTripTest
{
	/**
	 * Holds every data slice the stream proxy receives, in call order; the H.264 test finds the
	 * codec config and the frames in it by offset.
	 */
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	/**
	 * Each entry is a method name followed by its argument array, so both the order of calls and
	 * the timecodes passed can be asserted.
	 */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Canned return values by method name; the proxy also writes into this map when the code under
	 * test calls a setPublish method.
	 */
	private final Map<String, Object> streamAnswers = new HashMap<String, Object>();
	private final RTPContext context = new RTPContext(null);
	private IMediaStream stream;
	private RTPStream rtpStream;

	private static byte[] b(int... v)
	{
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte)v[i];
		return r;
	}

	/**
	 * The handler first records data writes and setPublishX arguments, which become the answer to
	 * getPublishX, and logs calls only when log is non-null. It then answers from the map by
	 * method name, or gives null for object and void returns, false for boolean, and 0 for int and
	 * long.
	 */
	private static Object proxy(Class<?> c, final Map<String, Object> answers, final ByteArrayOutputStream data, final List<String> log)
	{
		return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c}, (p, m, a) -> {
			String n = m.getName();
			if (n.equals("addVideoData") || n.equals("addAudioData"))
				data.write((byte[])a[0], (Integer)a[1], (Integer)a[2]);
			else if (n.startsWith("setPublish"))
				answers.put("get" + n.substring(3), a[0]);
			else if (log != null && (n.endsWith("TC") || n.startsWith("start")))
				log.add(n + (a == null ? "" : Arrays.toString(a)));
			if (answers.containsKey(n))
				return answers.get(n);
			Class<?> r = m.getReturnType();
			if (!r.isPrimitive() || r == void.class)
				return null;
			// A primitive default is needed because a proxy handler that returns null for a
			// primitive return type makes the call throw NullPointerException.
			return r == boolean.class ? (Object)false : r == int.class ? (Object)0 : r == long.class ? (Object)0L : (Object)0.0;
		});
	}

	/**
	 * When out is true the track is interleaved and sends RTCP, as the packetizing side needs; the
	 * receiving tracks pass false.
	 */
	private RTPTrack track(String id, int timescale, boolean out)
	{
		if (stream == null)
		{
			streamAnswers.put("getMediaIOPerformance", new IOPerformanceCounter());
			stream = (IMediaStream)proxy(IMediaStream.class, streamAnswers, written, calls);
			// getStream is overridden so the packetizer and depacketizer reach the proxy in place
			// of a real stream.
			rtpStream = new RTPStream(context, "s1") { public IMediaStream getStream() { return stream; } };
			rtpStream.setSession(new RTPSession("sess"));
			rtpStream.setAVSyncMethod(3);
		}
		RTPTrack track = new RTPTrack(id);
		track.setStream(rtpStream);
		track.setTimescale(timescale);
		track.setInterleaved(out);
		track.setRTCP(out);
		return track;
	}

	/**
	 * getRTPProperties returns an empty WMSProperties, so packetizer init sees no settings. Data
	 * written through this proxy goes to a throwaway buffer and no calls are logged.
	 */
	private IApplicationInstance appInstance()
	{
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getRTPProperties", new WMSProperties());
		return (IApplicationInstance)proxy(IApplicationInstance.class, answers, new ByteArrayOutputStream(), null);
	}

	/** Splits interleaved "$ channel length" frames into RTP packets and RTCP (payload type 200-204) packets. */
	private static void split(byte[] out, List<byte[]> rtp, List<byte[]> rtcp)
	{
		// Each frame is '$', a channel byte, a 2 byte length and that many bytes; for example "$ 0
		// 0x00 0x10" followed by 16 bytes moves pos on by 20. The loop stops when fewer than 4
		// bytes remain.
		for (int pos = 0; pos + 4 <= out.length; )
		{
			assertEquals('$', out[pos]);
			int len = BufferUtils.byteArrayToInt(out, pos + 2, 2);
			byte[] p = Arrays.copyOfRange(out, pos + 4, pos + 4 + len);
			// The channel byte is ignored; sorting rests only on whether the second byte of the
			// packet falls in 200 to 204.
			int pt = p[1] & 0xff;
			(pt >= 200 && pt <= 204 ? rtcp : rtp).add(p);
			pos += 4 + len;
		}
	}

	@Test
	public void h264FramesGoThroughPacketizerAndDepacketizerUnchanged() throws Exception
	{
		byte[] sps = b(0x67, 0x64, 0x00, 0x1f, 0xac, 0xd9, 0x40, 0x50, 0x05, 0xbb, 0x01, 0x10, 0x00, 0x00, 0x03, 0x00, 0x10, 0x00, 0x00, 0x03, 0x03, 0xc0, 0xf1, 0x83, 0x19, 0x60);
		byte[] pps = b(0x68, 0xeb, 0xe3, 0xcb, 0x22, 0xc0);
		byte[] sei = b(0x06, 0x05, 0x01, 0x80);
		byte[] idr = new byte[3000];
		idr[0] = 0x65;
		for (int i = 1; i < idr.length; i++)
			idr[i] = (byte)(i * 7);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// FLV video body: 0x17 is key frame plus AVC, 0x01 marks NAL units, then a 3 byte
		// composition time of 0. Each NAL unit follows with a 4 byte length, and only its low two
		// bytes are set because every unit here is shorter than 65536.
		body.write(b(0x17, 0x01, 0, 0, 0));
		for (byte[] nal : new byte[][]{sps, pps, sei, idr})
		{
			body.write(b(0, 0, nal.length >> 8, nal.length));
			body.write(nal);
		}
		byte[] frame = body.toByteArray();

		RTPTrack out = track("trackID=1", 90000, true);
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.init(appInstance(), rtpStream.getSession());
		AMFPacket amf = new AMFPacket(9, 1, frame.length);
		amf.setDataBuffer(frame);

		List<byte[]> rtp = new ArrayList<byte[]>();
		List<byte[]> rtcp = new ArrayList<byte[]>();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// The same AMFPacket is sent four times, 40 ms apart starting at 1000 ms, with only its
		// timecode changed.
		for (int f = 0; f < 4; f++)
		{
			amf.setAbsTimecode(1000 + 40 * f);
			packetizer.handleAMFPacket(wire, stream, out, amf, 1000 + 40 * f);
		}
		split(wire.toByteArray(), rtp, rtcp);

		// per frame: SPS, PPS, SEI as single NAL units, the 3000 byte IDR as three FU-A fragments (marker on the last)
		assertEquals(24, rtp.size());
		for (int i = 0; i < rtp.size(); i++)
		{
			byte[] p = rtp.get(i);
			assertEquals(i + 1, BufferUtils.byteArrayToInt(p, 2, 2));
			// At 90 kHz, 1000 ms gives 90000 and each 40 ms frame adds 3600; i / 6 is the frame
			// index, so packet 7 carries 93600.
			assertEquals(90000 + 3600 * (i / 6), BufferUtils.byteArrayToLong(p, 4, 4));
			assertEquals(new int[]{7, 8, 6, 28, 28, 28}[i % 6], p[12] & 0x1f);
			assertEquals(i % 6 == 5, (p[1] & 0x80) != 0);
		}

		RTPDePacketizerRFC3984H264 depacketizer = new RTPDePacketizerRFC3984H264();
		depacketizer.init(context, new RTPDePacketizerItem("h264", "h264"));
		RTPTrack in = track("trackID=2", 90000, false);
		// The sender reports are handed over before any RTP packet; then the RTP packets follow in
		// sequence order.
		for (byte[] p : rtcp)
			depacketizer.handleRTCPPacket(null, in, p, 0, p.length);
		for (byte[] p : rtp)
			depacketizer.handleRTPPacket(null, in, p, 0, p.length);

		// the codec config goes out first; a frame is written once the next-but-one frame has begun
		assertEquals(Arrays.asList("setVideoTC[1000, true]", "startVideoPacket", "setVideoTC[1000, true]", "startVideoPacket", "setVideoTC[1040, true]", "startVideoPacket"), calls);
		byte[] w = written.toByteArray();
		// The stream holds the config followed by two whole frames, so whatever comes before the
		// last 2 * frame.length bytes is config.
		int configLen = w.length - 2 * frame.length;
		assertArrayEquals(b(0x17, 0, 0, 0, 0, 1, 0x64, 0x00, 0x1f), Arrays.copyOfRange(w, 0, 9)); // AVC sequence header
		// The SPS starts at offset 13: the 5 byte FLV header, version, profile, compatibility and
		// level, the length size byte, the SPS count byte and a 2 byte SPS length.
		assertArrayEquals(sps, Arrays.copyOfRange(w, 13, 13 + sps.length));
		assertArrayEquals(frame, Arrays.copyOfRange(w, configLen, configLen + frame.length));
		assertArrayEquals(frame, Arrays.copyOfRange(w, configLen + frame.length, w.length));
	}

	@Test
	public void rtcpSenderReportCarriesPacketAndOctetCounts() throws Exception
	{
		RTPTrack out = track("trackID=1", 90000, true);
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.init(appInstance(), rtpStream.getSession());
		// The frame is a 5 byte header, a 4 byte NAL length of 0x07d0 (2000) and a 2000 byte IDR
		// unit starting with 0x65: 5 + 4 + 2000 = 2009.
		byte[] frame = new byte[2009];
		System.arraycopy(b(0x17, 0x01, 0, 0, 0, 0, 0, 0x07, 0xd0, 0x65), 0, frame, 0, 10);
		AMFPacket amf = new AMFPacket(9, 1, frame.length);
		amf.setDataBuffer(frame);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(wire, stream, out, amf, 2000);

		List<byte[]> rtp = new ArrayList<byte[]>();
		List<byte[]> rtcp = new ArrayList<byte[]>();
		split(wire.toByteArray(), rtp, rtcp);
		long octets = 0;
		// The octet count excludes each packet's 12 byte fixed RTP header.
		for (byte[] p : rtp)
			octets += p.length - 12;

		// the first report goes before any packet; a new report counts the packets and payload octets sent so far
		assertEquals(1, rtcp.size());
		// In a sender report, the RTP timestamp sits at offset 16, the packet count at 20 and the
		// octet count at 24.
		assertEquals(0, BufferUtils.byteArrayToLong(rtcp.get(0), 20, 4));
		wire.reset();
		new RTPPacketizerRTCPSender().sendRTCP(wire, packetizer, stream, out, amf, 2040);
		rtcp.clear();
		split(wire.toByteArray(), rtp, rtcp);
		byte[] sr = rtcp.get(0);
		assertEquals(200, sr[1] & 0xff);
		// 2040 ms at 90 kHz is 2040 * 90 = 183600.
		assertEquals(2040 * 90, BufferUtils.byteArrayToLong(sr, 16, 4));
		// Only rtcp was cleared, so rtp still holds the two fragments of the 2000 byte frame; a
		// count of 2 shows that sendRTCP added no RTP packet.
		assertEquals(2, rtp.size());
		assertEquals(2, BufferUtils.byteArrayToLong(sr, 20, 4));
		assertEquals(octets, BufferUtils.byteArrayToLong(sr, 24, 4));
	}

	@Test
	public void aacFramesArePacketizedWithAUHeadersButNotDepacketizedWithoutFmtp() throws Exception
	{
		RTPTrack out = track("trackID=1", 44100, true);
		// With RTCP off, no sender report goes out ahead of the frames, which lets the wire stay
		// empty until the flush.
		out.setRTCP(false);
		AMFPacket config = new AMFPacket(8, 1, 4);
		// 0xaf is AAC, 0x00 marks a sequence header, and 0x12 0x10 splits into the bit fields
		// 00010, 0100, 0010 and 000.
		config.setDataBuffer(b(0xaf, 0x00, 0x12, 0x10)); // AAC LC, 44.1 kHz, stereo
		streamAnswers.put("getAudioCodecConfigPacket", config);
		RTPPacketizerMPEG4AAC packetizer = new RTPPacketizerMPEG4AAC();
		packetizer.init(appInstance(), rtpStream.getSession());
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		int[] sizes = {100, 120};
		for (int f = 0; f < sizes.length; f++)
		{
			byte[] data = new byte[2 + sizes[f]];
			data[0] = (byte)0xaf;
			data[1] = 1;
			for (int i = 2; i < data.length; i++)
				data[i] = (byte)(i + f);
			payload.write(data, 2, sizes[f]);
			AMFPacket amf = new AMFPacket(8, 1, data.length);
			amf.setDataBuffer(data);
			// The frames carry timecodes 1000 and 1023; both go out in one RTP packet stamped with
			// the first timecode, 1000 ms at 44.1 kHz, that is 44100.
			packetizer.handleAMFPacket(wire, stream, out, amf, 1000 + 23 * f);
		}
		assertEquals(0, wire.size()); // frames are grouped until flushed
		packetizer.flushPackets(wire, stream, out);
		List<byte[]> rtp = new ArrayList<byte[]>();
		split(wire.toByteArray(), rtp, new ArrayList<byte[]>());
		assertEquals(1, rtp.size());
		byte[] p = rtp.get(0);
		assertEquals(44100, BufferUtils.byteArrayToLong(p, 4, 4));
		// RFC 3640: AU-headers-length in bits, then per frame 13 bit size and 3 bit index
		assertArrayEquals(b(0, 32, 100 >> 5, (100 << 3) & 0xff, 120 >> 5, (120 << 3) & 0xff), Arrays.copyOfRange(p, 12, 18));
		assertArrayEquals(payload.toByteArray(), Arrays.copyOfRange(p, 18, p.length));

		// the AU size and index lengths are read from the track info under hidden names: without them no frame comes out
		RTPDePacketizerMPEG4AAC depacketizer = new RTPDePacketizerMPEG4AAC();
		depacketizer.init(context, new RTPDePacketizerItem("aac", "aac"));
		RTPTrack in = track("trackID=2", 44100, false);
		depacketizer.handleRTPPacket(null, in, p, 0, p.length);
		// written is the buffer shared with the stream proxy, so a size of 0 means no audio data
		// reached the stream.
		assertEquals(0, written.size());
	}
}
