package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;

/**
 * One STUN attribute (RFC 5389): 16 bit type, 16 bit length, value padded to a multiple of four bytes.
 */
public class STUNMessageAttribute
{
	private int type = 0;
	private byte[] value = null;

	public STUNMessageAttribute(int type)
	{
		this(type, null);
	}

	public STUNMessageAttribute(int type, byte[] value)
	{
		this.type = type;
		this.value = value;
	}

	private int getValueLength()
	{
		return value == null ? 0 : value.length;
	}

	/** Bytes the attribute takes in a message, header and padding included. */
	public int getLength()
	{
		int len = getValueLength();
		// The value is padded to a multiple of four: a 5 byte value takes 4 + 8 = 12 bytes.
		return 4 + ((len + 3) & ~3);
	}

	/** Writes the attribute at offset and answers the offset after it. */
	public int serialize(byte[] buf, int offset)
	{
		int len = getValueLength();
		BufferUtils.intToByteArray(type, buf, offset, 2);
		// The length field holds the unpadded value length. buf needs getLength() bytes from
		// offset, and the padding is zeroed.
		BufferUtils.intToByteArray(len, buf, offset + 2, 2);
		if (len > 0)
			System.arraycopy(value, 0, buf, offset + 4, len);
		int end = offset + getLength();
		for (int i = offset + 4 + len; i < end; i++)
			buf[i] = 0;
		return end;
	}
}
