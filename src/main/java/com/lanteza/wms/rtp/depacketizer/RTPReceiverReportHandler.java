/*
 * Counts the sequence numbers and arrivals of incoming RTP packets and estimates their
 * interarrival jitter in handleRTPPacket. fillInRTCP turns these counters into the 24 byte report
 * block of an RTCP receiver report. Both methods are synchronized on the handler because they
 * share every counter. Each fillInRTCP call also closes a loss interval, so the fraction lost
 * covers only the packets since the previous call.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Keeps the reception statistics of one incoming RTP source (RFC 3550 appendix A.1, A.3 and A.8) and writes them as
 * the report block of an RTCP receiver report.
 */
public class RTPReceiverReportHandler
{
	/**
	 * SSRC of the latest packet. It is read from every packet, so the report names whichever
	 * source sent last.
	 */
	private long ssrc = -1;
	private boolean started = false;
	private int maxSeq = 0;
	private long cycles = 0;
	private int baseSeq = 0;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	/**
	 * Long.MIN_VALUE means no transit time is known yet, so the first timed packet only sets it
	 * and leaves jitter unchanged.
	 */
	private long lastTransit = Long.MIN_VALUE;
	/**
	 * The last sender report value fillInRTCP saw, and the local millisecond time it first saw it.
	 * DLSR is measured from that moment.
	 */
	private long lsrValue = -1;
	private long lastSRTime = -1;

	public synchronized void handleRTPPacket(SocketAddress srcAddr, RTPTrack track, byte[] data, int offset, int length)
	{
		// A packet shorter than the 12 byte fixed RTP header is ignored and not counted.
		if (length < 12)
			return;

		int seq = ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
		long rtpTimestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		ssrc = BufferUtils.byteArrayToLong(data, offset + 8, 4);

		if (!started)
		{
			started = true;
			baseSeq = seq;
			maxSeq = seq;
		}
		else
		{
			// Forward distance modulo 65536. Example: maxSeq 65530 and seq 3 give delta 9; seq <
			// maxSeq, so cycles grows by 65536 and the extended maximum becomes 65539. A delta of
			// zero or of 0x8000 and above leaves maxSeq alone, but the packet is still counted as
			// received.
			int delta = (seq - maxSeq) & 0xffff;
			if (delta > 0 && delta < 0x8000)
			{
				if (seq < maxSeq)
					cycles += 0x10000;
				maxSeq = seq;
			}
		}
		received++;

		int timescale = track == null ? 0 : track.getTimescale();
		if (timescale > 0)
		{
			// Converts the arrival time from milliseconds to the track's RTP clock; at 90000 Hz
			// that is 90 units per millisecond. Without a positive timescale, jitter is never
			// updated.
			long arrival = (System.nanoTime() / 1000000L) * timescale / 1000L;
			long transit = arrival - rtpTimestamp;
			if (lastTransit != Long.MIN_VALUE)
			{
				long d = Math.abs(transit - lastTransit);
				// Running estimate J += (|D| - J) / 16, kept in RTP clock units and truncated to
				// an integer when reported.
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	/**
	 * Writes the 24 byte report block at pos. lastSR is the middle 32 bits of the NTP time of the last sender report
	 * (-1 if none). Answers false while no RTP packet has been received.
	 */
	public synchronized boolean fillInRTCP(byte[] buf, int pos, long lastSR)
	{
		if (!started)
			return false;

		long extendedMax = cycles + maxSeq;
		long expected = extendedMax - baseSeq + 1;
		// This is negative when duplicates push received above expected. It is clamped to the
		// signed 24 bit range of the cumulative lost field.
		long lost = expected - received;
		if (lost > 0x7fffffL)
			lost = 0x7fffffL;
		else if (lost < -0x800000L)
			lost = -0x800000L;

		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		expectedPrior = expected;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		// Share of this interval that was lost, in 1/256ths. Example: 10 lost of 40 expected gives
		// 2560 / 40 = 64, which is 25%. No loss, or a surplus from duplicates, gives 0.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int) ((lostInterval << 8) / expectedInterval);

		BufferUtils.longToByteArray(ssrc, buf, pos, 4);
		buf[pos + 4] = (byte) (fraction & 0xff);
		BufferUtils.longToByteArray(lost & 0xffffffL, buf, pos + 5, 3);
		BufferUtils.longToByteArray(extendedMax & 0xffffffffL, buf, pos + 8, 4);
		BufferUtils.longToByteArray(((long) jitter) & 0xffffffffL, buf, pos + 12, 4);

		long now = System.currentTimeMillis();
		long lsr = 0;
		long dlsr = 0;
		if (lastSR >= 0)
		{
			// A new lastSR value restarts the delay clock. Passing the same value again keeps the
			// earlier start, so DLSR grows from call to call.
			if (lastSR != lsrValue)
			{
				lsrValue = lastSR;
				lastSRTime = now;
			}
			lsr = lastSR & 0xffffffffL;
			// Delay since that sender report in 1/65536 second units; 500 ms gives 32768.
			dlsr = ((now - lastSRTime) * 65536L) / 1000L;
		}
		BufferUtils.longToByteArray(lsr, buf, pos + 16, 4);
		BufferUtils.longToByteArray(dlsr & 0xffffffffL, buf, pos + 20, 4);
		return true;
	}
}
