/*
 * Tests H264Utils on real parameter sets. Each AVCC test wraps an SPS and PPS pair through
 * codecConfigInfoToAVCC and then decodes it, splits it into RTSP parameters, or cuts it short. The
 * escaping test works on raw NAL bytes alone.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;

import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

public class H264UtilsTest
{
	// parameter sets written by x264 (Debian's x264 0.164) for the tests:
	// 100x60, 25 fps, sample aspect 4:3, --profile high --preset ultrafast (signals Baseline), level 3.1
	private static final String SPS_BASELINE = "6742c01fdc7279ef0e1000000300100000030328f18338";
	private static final String PPS_BASELINE = "68ce0fc8";
	// 320x240, 30000/1001 fps, --profile high --preset medium, level 2.1
	private static final String SPS_HIGH = "67641015acb8283f6022000007d20001d4c108";
	private static final String PPS_HIGH = "68ee0f2c8b";

	/**
	 * Takes two hex digits per byte, so "0a1f" gives {10, 31}; an odd length drops the last digit
	 * because the length is halved with rounding down.
	 */
	private static byte[] hex(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * Gives the record exactly one SPS and a one-entry PPS list.
	 */
	private static byte[] avcc(String sps, String pps)
	{
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		info.sps = hex(sps);
		info.ppss = new ArrayList<byte[]>();
		info.ppss.add(hex(pps));
		return H264Utils.codecConfigInfoToAVCC(info);
	}

	@Test
	public void avccGivesProfileLevelAndCroppedSize()
	{
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc(SPS_BASELINE, PPS_BASELINE));
		assertEquals(66, info.getProfile());
		assertEquals(31, info.getLevel());
		assertEquals(100, info.getFrameWidth());
		assertEquals(60, info.getFrameHeight());
		// sample aspect 4:3 widens the display
		assertEquals(133, info.getDisplayWidth());
		assertEquals(25.0, info.getFrameRate(), 0.001);
		assertEquals(4, info.getNALUnitLen());
	}

	@Test
	public void highProfileSpsReadsChromaFieldsAndFrameRate()
	{
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc(SPS_HIGH, PPS_HIGH));
		// These read the public fields directly instead of the getters used in the test above.
		assertEquals(100, info.profileIDC);
		assertEquals(21, info.levelIDC);
		assertEquals(320, info.width);
		assertEquals(240, info.height);
		// 30000 / 1001 is 29.97002, inside the 0.001 tolerance.
		assertEquals(29.97, info.frameRate, 0.001);
		assertEquals("High", H264Utils.profileIDCToString(info.profileIDC));
		assertEquals("2.1", H264Utils.levelIDCToString(info.levelIDC));
	}

	@Test
	public void partsGiveRtspParameters()
	{
		byte[] avcc = avcc(SPS_BASELINE, PPS_BASELINE);
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		assertEquals("42c01f", parts.getProfileLevelIdStr());
		// The SPS and then the PPS, each in base64, joined by a comma.
		assertEquals("Z0LAH9xyee8OEAAAAwAQAAADAyjxgzg=,aM4PyA==", parts.getSpropParameterSetsStr());
	}

	@Test
	public void emulationPreventionIsAddedWhereNeeded()
	{
		byte[] raw = {0x65, 0x00, 0x00, 0x01, 0x00, 0x00, 0x02};
		// Any 00 00 followed by a byte of 03 or less needs an escape.
		assertEquals(true, H264Utils.needsNALEscape(raw, 0, raw.length));
		byte[] escaped = H264Utils.nalEscape(raw, 0, raw.length);
		// Each 00 00 01 and 00 00 02 gets a 03 inserted before its last byte, so 7 bytes become 9.
		assertEquals("650000030100000302", toHex(escaped));
		// 04 is above 03, and the later 00 01 has only one zero, so nothing here needs an escape.
		assertEquals(false, H264Utils.needsNALEscape(new byte[] {0x65, 0x00, 0x00, 0x04, 0x00, 0x01}, 0, 6));
	}

	@Test
	public void truncatedAvccGivesNothing()
	{
		byte[] full = avcc(SPS_HIGH, PPS_HIGH);
		// Keeps 12 bytes of the record, too few to hold the whole parameter set; decodeAVCC
		// answers null instead of throwing.
		byte[] cut = new byte[12];
		System.arraycopy(full, 0, cut, 0, cut.length);
		assertNull(H264Utils.decodeAVCC(cut));
	}

	private static String toHex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xFF));
		return sb.toString();
	}
}
