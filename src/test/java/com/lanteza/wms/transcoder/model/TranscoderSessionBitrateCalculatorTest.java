package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

/** The source bitrate that bitrate expressions of a template refer to, measured from the packets the session sees. */
public class TranscoderSessionBitrateCalculatorTest
{
	/**
	 * Writes firstBytes big-endian into the first two data bytes, where the codec header sits, so
	 * size must be at least 2.
	 */
	private static AMFPacket packet(int type, int firstBytes, int size, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, size);
		byte[] data = new byte[size];
		data[0] = (byte)(firstBytes >> 8);
		data[1] = (byte)firstBytes;
		packet.setDataBuffer(data);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void bitrateIsBytesOverDurationOfTheMediaPackets()
	{
		TranscoderSessionBitrateCalculator calculator = new TranscoderSessionBitrateCalculator();
		calculator.handlePacket(null, packet(9, 0x1700, 40, 0)); // H.264 codec config: not counted
		for (int i = 0; i < 11; i++)
		{
			calculator.handlePacket(null, packet(9, 0x2701, 1000, 40 * i)); // 1000 bytes every 40 ms
			calculator.handlePacket(null, packet(8, 0xaf01, 200, 20 + 32 * i)); // 200 bytes every 32 ms
		}
		// 1000 bytes x 8 bits / 0.040 s = 200000 bit/s. Audio is 200 x 8 / 0.032 s = 50000 bit/s.
		assertEquals(200000, calculator.getVideoBitrate());
		assertEquals(50000, calculator.getAudioBitrate());
		assertTrue(calculator.isCalculating());
	}

	@Test
	public void timecodeJumpsCountAsTheDefaultDuration()
	{
		TranscoderSessionBitrateCalculator calculator = new TranscoderSessionBitrateCalculator();
		long[] timecodes = {1000, 1030, 5000, 4000, 4030};
		for (long timecode : timecodes)
			calculator.handlePacket(null, packet(9, 0x2701, 300, timecode));
		// 30 ms, a jump forward past 1000 ms, a jump back, 30 ms: four packets of 300 bytes over 4 x 30 ms
		assertEquals(4 * 300 * 8 * 1000 / 120, calculator.getVideoBitrate());
	}
}
