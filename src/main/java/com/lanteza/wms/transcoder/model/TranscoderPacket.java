package com.lanteza.wms.transcoder.model;

/**
 * A coded frame passed to and from the native transcoder library.
 */
public class TranscoderPacket
{
	/**
	 * Starts null, and every numeric field starts at zero until filled.
	 */
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public int frameType = 0;
}
