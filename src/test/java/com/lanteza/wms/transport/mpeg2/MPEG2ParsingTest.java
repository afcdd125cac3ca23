package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/** Parsing of single MPEG-TS structures: descriptors, adaptation fields, PES headers. */
public class MPEG2ParsingTest
{
	private static byte[] b(int... v)
	{
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte)v[i];
		return r;
	}

	private static byte[] toBin(Descriptor descriptor)
	{
		ByteBuffer out = ByteBuffer.allocate(descriptor.binarySize());
		descriptor.toBin(out);
		return out.array();
	}

	@Test
	public void ac3DescriptorsWriteTheirPayload()
	{
		// AC-3: component type and bsid present, one byte of additional info; E-AC-3: bsid present
		byte[] ac3 = b(0x6A, 0x04, 0xC0, 0x42, 0x08, 0x55);
		byte[] eac3 = b(0x7A, 0x02, 0x40, 0x10);
		assertArrayEquals(ac3, toBin(Descriptor.decodeDescriptor(ByteBuffer.wrap(ac3))));
		assertArrayEquals(eac3, toBin(Descriptor.decodeDescriptor(ByteBuffer.wrap(eac3))));
		assertArrayEquals(b(0x6A, 0x01, 0x00), toBin(new AC3Descriptor()));
	}

	@Test
	public void adaptationFieldPrivateDataWithoutSplicingPoint()
	{
		byte[] p = new byte[188];
		Arrays.fill(p, (byte)0xff);
		// adaptation field only: private data flag set, private data 0xAB 0xCD
		System.arraycopy(b(0x47, 0x01, 0x00, 0x20, 183, 0x02, 2, 0xAB, 0xCD), 0, p, 0, 9);
		AdaptationField field = new MPEG2MPTS().new MPEG2MPTSBuffer(p, 0, 188).readPacket().adaptationFieldRead();
		assertArrayEquals(b(0xAB, 0xCD), field.privateData);
	}

	@Test
	public void unboundedVideoPESKeepsItsData()
	{
		// PES_packet_length 0, PTS only
		byte[] pes = b(0, 0, 1, 0xE0, 0, 0, 0x80, 0x80, 5, 0x21, 0, 1, 0, 1, 0x65, 1, 2);
		MPEG2PESPacket.PESHeader header = new MPEG2PESPacket().new PESHeader(ByteBuffer.wrap(pes));
		assertArrayEquals(b(0x65, 1, 2), header.packetDataBytes);
	}
}
