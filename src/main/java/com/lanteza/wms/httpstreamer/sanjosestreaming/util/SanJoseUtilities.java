package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// bytes a null terminated string takes in a bootstrap box
	public static int getABSTStringLength(String str)
	{
		// Counts the terminating zero byte, so null or empty gives 1; the length uses the platform
		// default charset.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	// FLV tag (11 byte header, data, previous tag size) of the packet: the sample format of F4F fragments
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;
		int size = packet.getSize();
		byte[] data = packet.getData();
		// Returns null for no packet, no data or a non-positive size.
		if (data == null || size <= 0)
			return null;

		long timecode = holder.getTimecode();
		byte[] block = new byte[11 + size + 4];
		block[0] = (byte)holder.getType();
		block[1] = (byte)((size >> 16) & 0xff);
		block[2] = (byte)((size >> 8) & 0xff);
		block[3] = (byte)(size & 0xff);
		// Timestamp is 24 bits big-endian followed by its top 8 bits in byte 7; e.g. 0x01020304
		// becomes 02 03 04 01. Bytes 8 to 10 stay zero.
		block[4] = (byte)((timecode >> 16) & 0xff);
		block[5] = (byte)((timecode >> 8) & 0xff);
		block[6] = (byte)(timecode & 0xff);
		block[7] = (byte)((timecode >> 24) & 0xff);
		System.arraycopy(data, 0, block, 11, size);
		// The trailing size counts header plus payload; e.g. a 100 byte payload gives 111.
		int tagSize = 11 + size;
		int pos = 11 + size;
		block[pos] = (byte)((tagSize >> 24) & 0xff);
		block[pos+1] = (byte)((tagSize >> 16) & 0xff);
		block[pos+2] = (byte)((tagSize >> 8) & 0xff);
		block[pos+3] = (byte)(tagSize & 0xff);
		return block;
	}
}
