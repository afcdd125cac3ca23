/*
 * Encodes and decodes the 6-byte prefix that every protocol control message starts with: a 1-byte
 * version, 3-byte flags and a 2-byte msgId. Subclasses append their own fields after it.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class WOWZProtocolMsgBase
{
	/**
	 * Byte count written by serialize: 1 + 3 + 2 = 6.
	 */
	public static final int	SIZE = 6;

	public int		 		version			= 0;				// 8 bits                                       
	public int				flags			= 0;				// 24 bits
	public int				msgId			= -1;				// 16 bits
	
	public WOWZProtocolMsgBase()
	{
		
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Base64.getChars(45 - -9, "")); sb.append(version);
		sb.append(Base64.getChars(43 * 33, "")); sb.append(flags);
		sb.append(Base64.getChars(46 + 113, "")); sb.append(msgId);
		return sb.toString();
	}
	
	/**
	 * Writes the three fields at offset and returns the position just past them, so a subclass can
	 * append its fields from the returned value; data must hold at least offset + 6 bytes.
	 */
	public int serialize(byte[] data, int offset)
	{
		int pos = offset;
		BufferUtils.intToByteArray(version, data, pos, 1);
		pos += 1;
		BufferUtils.intToByteArray(flags, data, pos, 3);
		pos += 3;
		BufferUtils.intToByteArray(msgId, data, pos, 2);
		pos += 2;
		return pos;
	}

	public int deserialize(byte[] data, int offset)
	{
		int pos = offset;
		version = BufferUtils.byteArrayToInt(data, pos, 1);
		pos += 1;
		flags = BufferUtils.byteArrayToInt(data, pos, 3);
		pos += 3;
		msgId = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		return pos;
	}
	
	/**
	 * Returns null when length, the bytes available from offset, is under 6.
	 * WOWZSession.parseProtocolMsg uses this only to read msgId before parsing the same bytes
	 * again as the full subclass.
	 */
	static public WOWZProtocolMsgBase parse(byte[] data, int offset, int length)
	{
		if(length<SIZE)
			return null;

		WOWZProtocolMsgBase msgBase = new WOWZProtocolMsgBase();
		msgBase.deserialize(data, offset);
		
		return msgBase;
	}


}
