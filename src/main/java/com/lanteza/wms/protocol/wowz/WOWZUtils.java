package com.lanteza.wms.protocol.wowz;

/**
 * The WOWZ protocol is offered inside the RTMP handshake: a handshake block (C1 or S1) that ends with
 * the WOWZ marker and a version number announces that its sender speaks WOWZ.
 */
public class WOWZUtils
{
	/**
	 * Marker and version fill the last 8 bytes of the block: 1528 + 4 + 4 = 1536.
	 */
	public static final int MARKER_OFFSET = 1528;
	public static final byte[] MARKER = {(byte)0x9A, (byte)0x5E, (byte)0x17, (byte)0xC3};

	/**
	 * Puts the marker and version at the end of a 1536 byte handshake block.
	 */
	public static void putWOWZVersion(byte[] handshake, int offset, int version)
	{
		// No bounds check here: the array must hold offset + 1536 bytes. The version is written
		// big-endian.
		System.arraycopy(MARKER, 0, handshake, offset + MARKER_OFFSET, MARKER.length);
		int pos = offset + MARKER_OFFSET + MARKER.length;
		handshake[pos] = (byte)(version >> 24);
		handshake[pos + 1] = (byte)(version >> 16);
		handshake[pos + 2] = (byte)(version >> 8);
		handshake[pos + 3] = (byte)version;
	}

	private static int getWOWZVersion(byte[] handshake, int offset)
	{
		// A short buffer, or any marker byte that differs, reads as 0, the same as plain RTMP.
		if (handshake.length < offset + 1536)
			return 0;
		for (int i = 0; i < MARKER.length; i++)
		{
			if (handshake[offset + MARKER_OFFSET + i] != MARKER[i])
				return 0;
		}
		int pos = offset + MARKER_OFFSET + MARKER.length;
		return ((handshake[pos] & 0xFF) << 24) | ((handshake[pos + 1] & 0xFF) << 16) | ((handshake[pos + 2] & 0xFF) << 8) | (handshake[pos + 3] & 0xFF);
	}

	/**
	 * WOWZ version that a client announces in its C1 (0: plain RTMP).
	 */
	public static int getWOWZClientVersion(byte[] c1, int offset)
	{
		return getWOWZVersion(c1, offset);
	}

	/**
	 * WOWZ version that a server announces in its S1 (0: plain RTMP).
	 */
	public static int getWOWZServerVersion(byte[] s1, int offset)
	{
		return getWOWZVersion(s1, offset);
	}
}
