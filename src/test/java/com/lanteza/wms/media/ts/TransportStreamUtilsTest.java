package com.lanteza.wms.media.ts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransportStreamUtilsTest
{
	private static String hex(byte[] b, int offset, int len)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + len; i++)
			sb.append(String.format("%02x", b[i] & 0xFF));
		return sb.toString();
	}

	@Test
	public void patNamesProgramOneAndEndsWithItsCrc()
	{
		// One transport stream packet is 188 bytes.
		byte[] packet = new byte[188];
		TransportStreamUtils.fillPAT(packet, 0, 0);
		// TS header, pointer, PAT section (transport stream id 1, program 1 on PID 0x1000) and its CRC-32/MPEG-2
		assertEquals("474000100000b00d0001c100000001f0002ab104b2", hex(packet, 0, 21));
		// The bytes after the section are stuffed with 0xFF up to the packet's end.
		assertEquals(0xFF, packet[187] & 0xFF);
	}

	@Test
	public void pmtListsVideoAndAudioStreams()
	{
		byte[] packet = new byte[188];
		TransportStreamUtils.fillPMT(packet, 0, 3, false, 0x100, 0x101, -1, -1, TransportStreamUtils.videoCodecToStreamType(7), TransportStreamUtils.audioCodecToStreamType(10));
		// header with continuity counter 3, PMT of program 1 with PCR on the video PID, H.264 on 0x100, AAC on 0x101
		assertEquals("4750001300" + "02b0170001c10000e100f000" + "1be100f000" + "0fe101f000", hex(packet, 0, 27));
		// The CRC starts at offset 5, after the 4-byte TS header and the pointer field, and runs
		// up to the CRC itself.
		int crc = TransportStreamUtils.crc32(packet, 5, 27 - 5);
		assertEquals(crc, ((packet[27] & 0xFF) << 24) | ((packet[28] & 0xFF) << 16) | ((packet[29] & 0xFF) << 8) | (packet[30] & 0xFF));
		// the CRC over the section with its CRC is 0
		assertEquals(0, TransportStreamUtils.crc32(packet, 5, 31 - 5));
	}
}
