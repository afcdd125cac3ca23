package com.lanteza.wms.media.h263;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class H263UtilsTest
{
	@Test
	public void standardPictureHeaderGivesSizeTypeAndQuant()
	{
		// picture start code past its two zero bytes, TR 1, PTYPE QCIF (2) INTRA, PQUANT 8
		byte[] header = {(byte)0x80, 0x06, 0x08, 0x08, 0x00};
		H263Frame frame = H263Utils.decodeH263Header(header, 0, header.length);
		assertEquals(176, frame.width);
		assertEquals(144, frame.height);
		assertEquals(1, frame.frameType);
		assertEquals(8, frame.qscale);
	}

	@Test
	public void extendedHeaderWithUnlimitedMotionVectorsGivesQuant()
	{
		// PTYPE extended, UFEP 1, QCIF, unrestricted motion vectors, I picture, UUI '1', PQUANT 8
		byte[] header = {(byte)0x80, 0x06, 0x1C, (byte)0xA4, 0x01, 0x00, 0x15, 0x00};
		H263Frame frame = H263Utils.decodeH263Header(header, 0, header.length);
		assertEquals(176, frame.width);
		assertEquals(1, frame.frameType);
		assertEquals(8, frame.qscale);
	}
}
