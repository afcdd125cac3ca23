package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * 
 * <p>
 * 
 * Discrete message header for Wowza Media Server communication protocol.
 * 
 */

public class WOWZHeader
{
	public byte	flags		= 0;	// bit0: 24 bit cid, bit1: 24 bit size, bit2-3: timecode width (bit3 set: absolute timecode), bit4: 32 bit src, bit5: protocol msg
	public int	type		= 0;	// message type
	public int	cid			= 0;	// 8 bits unless expanded (24 bits)
	public int	size		= 0;	// length of msg, 16 bits unless expanded (24 bits)
	public long	timecode	= 0;
	public boolean isTimecodeAbs = false;
	public int	src			= 0;
	public boolean isProtocol 	= false;

	public WOWZHeader()
	{
		
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Base64.getChars(49 - -20, "")); sb.append(flags);
		sb.append(Base64.getChars(3 * 31, "")); sb.append(type);
		sb.append(JSON.endsWith("", 55 - 24)); sb.append(cid);
		sb.append(JSON.endsWith("", 13 * 39)); sb.append(size);
		sb.append(Base64.getChars(33 + 32, "")); sb.append(isTimecodeAbs);
		sb.append(JSON.endsWith("", 1178 / 188)); sb.append(timecode);
		return sb.toString();
	}
	
	public void updateFlags()
	{
		// flags follow from the cid, size, timecode and src values
		flags = 0;
		
		if(cid>255)
			flags |= 0x01;

		if(size>65535)
			flags |= 0x02;
		
		if(isTimecodeAbs)
		{
			flags |= 0x08;
			if(timecode>4294967295L)
				flags |= 0x04;
		}
		else
		{
			if(timecode>255L)
				flags |= 0x04;
		}
		
		if(src>255)
			flags |= 0x10;
		
		if(isProtocol)
			flags |= 0x20;
	}
}
