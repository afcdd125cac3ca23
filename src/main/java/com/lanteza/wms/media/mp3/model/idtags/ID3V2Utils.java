package com.lanteza.wms.media.mp3.model.idtags;

/**
 * Sync-safe integers keep 7 bits per byte with the top bit clear. For example, bytes 00 00 02 01
 * decode to 2*128 + 1 = 257.
 */
public class ID3V2Utils
{
	// ID3v2 sizes are "sync safe": 7 bits of every byte are used, the top bit is always 0
	public static int byteArrayToIntSafeSync(byte[] buf, int offset, int len)
	{
		int ret = 0;
		for (int i = 0; i < len; i++)
			ret = (ret << 7) | (buf[offset + i] & 0x7F);
		return ret;
	}

	public static void intToByteArraySafeSync(int value, byte[] buf, int offset, int len)
	{
		// Writes the lowest 7 bits into the last byte and works backwards. With len 4, values
		// above 2^28 - 1 lose their high bits.
		for (int i = len - 1; i >= 0; i--)
		{
			buf[offset + i] = (byte)(value & 0x7F);
			value >>= 7;
		}
	}
}
