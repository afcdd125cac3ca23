/*
 * Pairs an integer type and codec, both -1 by default, with an IMediaCodecInfo, and formats all
 * three for debugging.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type=-1;
	public int codec=-1;
	public IMediaCodecInfo codecInfo=null;

	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}
	
	public String toString()
	{
		return String.format(JSON.endsWith("", 35*11), type,codec,codecInfo);
	}

}
