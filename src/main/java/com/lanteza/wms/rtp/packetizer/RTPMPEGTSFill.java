package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

/**
 * Stuffing bytes (0xFF) for filling MPEG-TS packets (adaptation field stuffing) up to 188 bytes.
 */
public class RTPMPEGTSFill
{
	/**
	 * Shared by every packetizer: only copy from it, never write into it.
	 */
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte) 0xff);
	}
}
