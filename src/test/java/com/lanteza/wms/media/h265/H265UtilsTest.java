/*
 * Packs a VPS, SPS and PPS into an HEVC configuration record and reads it back two ways:
 * decodeHVCC must recover frame size, profile, level, NAL length size and frame rate, and
 * breakApartHVCC must recover the parameter sets.
 */
package com.lanteza.wms.media.h265;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

public class H265UtilsTest
{
	// parameter sets written by x265 (Debian's x265 3.5) for the test: 128x72, 30 fps, --preset ultrafast
	private static final String VPS = "40010c01ffff0408000003009fa800000300001eba0240";
	private static final String SPS = "4201010408000003009fa800000300001ea0102051f2e5ba4a4c2e0100000303e80000753008";
	private static final String PPS = "4401c0718312";

	/**
	 * Reads two hex digits per byte; with an odd length, the integer division drops the last
	 * digit.
	 */
	private static byte[] hex(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void hvccGivesProfileLevelAndSize()
	{
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		info.vps = hex(VPS);
		info.sps = hex(SPS);
		info.ppss = new ArrayList<byte[]>();
		info.ppss.add(hex(PPS));
		byte[] hvcc = H265Utils.codecConfigInfoToHVCC(info);

		H265CodecConfigInfo config = H265Utils.decodeHVCC(hvcc);
		assertEquals(128, config.getFrameWidth());
		assertEquals(72, config.getFrameHeight());
		assertEquals(4, config.getProfile());
		assertEquals(30, config.getLevel());
		// Samples described by this record carry 4-byte NAL length prefixes.
		assertEquals(4, config.getNALUnitLen());
		assertEquals(30.0, config.getFrameRate(), 0.001);

		H265CodecConfigParts parts = H265Utils.breakApartHVCC(hvcc, 0, hvcc.length);
		assertEquals("RAHAcYMS", parts.getSpropPPS());
		// Half the hex length is the SPS byte count, so the SPS must come back whole.
		assertEquals(SPS.length() / 2, parts.sps.length);
	}
}
