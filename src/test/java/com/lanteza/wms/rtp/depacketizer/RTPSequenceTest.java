package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

/** RTP sequence numbers across the 16 bit wrap-around, as the depacketizers and receiver reports count them. */
public class RTPSequenceTest
{
	/**
	 * Bare 12 byte RTP header: 0x80 is version 2, the sequence number sits at bytes 2-3 and the
	 * SSRC 0x1234 at bytes 8-11.
	 */
	private static byte[] packet(int seq)
	{
		byte[] p = new byte[12];
		p[0] = (byte)0x80;
		BufferUtils.intToByteArray(seq, p, 2, 2);
		BufferUtils.intToByteArray(0x1234, p, 8, 4);
		return p;
	}

	@Test
	public void sequenceAndReceiverReportCountAcrossTheWrap()
	{
		RTPSequence sequence = new RTPSequence();
		RTPReceiverReportHandler report = new RTPReceiverReportHandler();
		int[] seqs = {65534, 65535, 1, 65535, 2}; // 0 is lost, the second 65535 comes late
		// The extended value is cycles * 65536 + seq, so 1 after the wrap gives 65537. The late
		// 65535 keeps its earlier cycle rather than counting as a new wrap.
		long[] extended = {65534, 65535, 65537, 65535, 65538};
		for (int i = 0; i < seqs.length; i++)
		{
			byte[] p = packet(seqs[i]);
			sequence.handleRTPPacket(null, p, 0, p.length);
			report.handleRTPPacket(null, null, p, 0, p.length);
			assertEquals(extended[i], sequence.longValue());
		}
		// One receiver report block: SSRC at 0, fraction lost at 4, cumulative lost at 5-7,
		// highest extended sequence at 8-11.
		byte[] block = new byte[24];
		assertTrue(report.fillInRTCP(block, 0, -1));
		assertEquals(0x1234, BufferUtils.byteArrayToLong(block, 0, 4));
		assertEquals(0, block[4]); // 5 expected, 5 received (one twice): no fraction lost
		assertEquals(65538, BufferUtils.byteArrayToLong(block, 8, 4));

		// Sequence numbers 3-12 without 5 and 10: 8 of 10 arrive.
		for (int seq = 3; seq <= 12; seq++)
			if (seq % 5 != 0)
			{
				byte[] p = packet(seq);
				report.handleRTPPacket(null, null, p, 0, p.length);
			}
		assertTrue(report.fillInRTCP(block, 0, -1));
		// The fraction lost is a fixed point value in 1/256ths: 2 * 256 / 10 = 51.
		assertEquals(2 * 256 / 10, block[4] & 0xff); // 2 of 10 lost since the last report
		assertEquals(2, BufferUtils.byteArrayToLong(block, 5, 3)); // cumulative: the duplicate made up for 0
		assertEquals(65536 + 12, BufferUtils.byteArrayToLong(block, 8, 4));
	}
}
