/*
 * Announces one side's reporting thresholds: how many messages and how many milliseconds may pass
 * before an info message is sent, for both sending and receiving. It appends four 4-byte ints to
 * the 6-byte base prefix. WOWZSession sends one before its first data message and copies a
 * received one into its otherSide fields.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgStart extends WOWZProtocolMsgBase
{
	/**
	 * 6 base bytes + four 4-byte ints = 22.
	 */
	public static final int	SIZE = 22;

	public int				sendMsgInterval 	= 250;				// 32 bits
	public int				sendTimeInterval 	= 2500;			// 32 bits, in ms
	public int				recvMsgInterval 	= 250;				// 32 bits
	public int				recvTimeInterval 	= 2500;			// 32 bits, in ms
	
	public WOWZProtocolMsgStart()
	{
		// msgId 1 marks a start message for WOWZSession.parseProtocolMsg.
		msgId = 1;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(JSON.endsWith("", 881 / 149)); sb.append(sendMsgInterval);
		sb.append(Base64.getChars(2 - 38, "")); sb.append(sendTimeInterval);
		sb.append(Base64.getChars(-24 - 17, "")); sb.append(recvMsgInterval);
		sb.append(Base64.getChars(115 + 37, "")); sb.append(recvTimeInterval);
		return sb.toString();
	}
	
	@Override
	public int serialize(byte[] data, int offset)
	{
		// Writes the base prefix, then the intervals in the order send-message, send-time,
		// recv-message, recv-time; deserialize reads them back in that same order.
		int pos = super.serialize(data, offset);
		BufferUtils.intToByteArray(sendMsgInterval, data, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(sendTimeInterval, data, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(recvMsgInterval, data, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(recvTimeInterval, data, pos, 4);
		pos += 4;
		return pos;
	}

	@Override
	public int deserialize(byte[] data, int offset)
	{
		int pos = super.deserialize(data, offset);
		sendMsgInterval = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		sendTimeInterval = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		recvMsgInterval = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		recvTimeInterval = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		return pos;
	}

	/**
	 * Returns null when fewer than 22 bytes are available from offset.
	 */
	static public WOWZProtocolMsgStart parse(byte[] data, int offset, int length)
	{
		if(length<SIZE)
			return null;

		WOWZProtocolMsgStart msgStart = new WOWZProtocolMsgStart();
		msgStart.deserialize(data, offset);
		
		return msgStart;
	}


}
