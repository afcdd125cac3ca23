/*
 * Carries the traffic totals for one direction of a session: a direction byte and four 8-byte
 * counters after the 6-byte base prefix. WOWZSession builds one in sendStart with direction 2 for
 * receive totals and in sendStop with direction 1 for send totals. When parsing, it copies the
 * counters into its last-protocol fields for that direction.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgInfo extends WOWZProtocolMsgBase
{
	/**
	 * Base 6 bytes + direction 1 byte + four 8-byte longs = 39.
	 */
	public static final int	SIZE = 39;

	public int 				direction = 1;            			// 8 bits, 1 == send, 2 == receive 
	public long				index	 = 0L;						// 64 bits, index of last msg
	public long				time	 = -1L;						// 64 bits, system time ms of last msg
	public long				bytes	 = 0L;						// 64 bits, send or recv bytes
	public long				count	 = 0L;						// 64 bits, send or recv count
	
	public WOWZProtocolMsgInfo()
	{
		// msgId 2 is the value WOWZSession.parseProtocolMsg switches on to parse the message again
		// as this type.
		msgId = 2;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Base64.getChars(-47 - -14, "")); sb.append(direction);
		sb.append(Base64.getChars(41 * 25, "")); sb.append(index);
		sb.append(JSON.endsWith("", 53 - 19)); sb.append(time);
		sb.append(Base64.getChars(57 + 3, "")); sb.append(bytes);
		sb.append(Base64.getChars(-7 - -2, "")); sb.append(count);
		return sb.toString();
	}
	
	@Override
	public int serialize(byte[] data, int offset)
	{
		// The base prefix is written first, followed by direction, index, time, bytes and count;
		// deserialize reads them back in the same order, and data must hold offset + 39 bytes.
		int pos = super.serialize(data, offset);
		BufferUtils.intToByteArray(direction, data, pos, 1);
		pos += 1;
		BufferUtils.longToByteArray(index, data, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(time, data, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(bytes, data, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(count, data, pos, 8);
		pos += 8;
		return pos;
	}

	@Override
	public int deserialize(byte[] data, int offset)
	{
		int pos = super.deserialize(data, offset);
		direction = BufferUtils.byteArrayToInt(data, pos, 1);
		pos += 1;
		index = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		time = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		bytes = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		count = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		return pos;
	}
	
	/**
	 * Returns null if fewer than 39 bytes are available from offset, so the caller's session state
	 * stays unchanged.
	 */
	static public WOWZProtocolMsgInfo parse(byte[] data, int offset, int length)
	{
		if(length<SIZE)
			return null;

		WOWZProtocolMsgInfo msgInfo = new WOWZProtocolMsgInfo();
		msgInfo.deserialize(data, offset);
		return msgInfo;
	}

}
