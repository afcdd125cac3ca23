package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTCPUtils;

import java.io.OutputStream;

/**
 * Sends an RTCP sender report (RFC 3550 section 6.4.1) for an outgoing track before the first packet and then every
 * few seconds: wall clock (NTP) time, the RTP timestamp of the packet being sent, and the packet and payload octet
 * counts of the packetizer.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final long REPORTINTERVAL = 5000;

	private long lastReportTime = -1;

	@Override
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		// Resetting makes the next sendRTCP call send a report at once.
		lastReportTime = -1;
	}

	@Override
	public int sendRTCP(OutputStream out, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long baseTimecode)
	{
		if (!track.isRTCP())
			return 0;

		long now = System.currentTimeMillis();
		// The first call always sends, and after that at most one report goes out per 5000 ms. If
		// the wall clock steps back, reports are held off until it catches up.
		if (lastReportTime >= 0 && now - lastReportTime < REPORTINTERVAL)
			return 0;
		lastReportTime = now;

		// Example: a timecode of 2000 ms at 90000 gives 180000.
		long rtpTimestamp = baseTimecode * track.getTimescale() / 1000L;
		byte[] report = createSenderReport(track.getSSRC(), RTCPUtils.toNtpTime(now), rtpTimestamp, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
		return track.sendRCTPMessage(out, report, 0, report.length);
	}

	/** A 28 byte RTCP sender report without report blocks. */
	public static byte[] createSenderReport(long ssrc, long ntpTimestamp, long rtpTimestamp, long packetCount, long octetCount)
	{
		byte[] report = new byte[28];
		report[0] = (byte) 0x80; // version 2, no padding, no report blocks
		report[1] = (byte) RTCPPACKETTYPE_SR;
		// The length field is in 32-bit words minus one: 28 / 4 - 1 = 6.
		BufferUtils.intToByteArray(report.length / 4 - 1, report, 2, 2);
		BufferUtils.longToByteArray(ssrc & 0xffffffffL, report, 4, 4);
		BufferUtils.longToByteArray(ntpTimestamp, report, 8, 8);
		// The masks keep the low 32 bits, so large counts and timestamps wrap.
		BufferUtils.longToByteArray(rtpTimestamp & 0xffffffffL, report, 16, 4);
		BufferUtils.longToByteArray(packetCount & 0xffffffffL, report, 20, 4);
		BufferUtils.longToByteArray(octetCount & 0xffffffffL, report, 24, 4);
		return report;
	}
}
