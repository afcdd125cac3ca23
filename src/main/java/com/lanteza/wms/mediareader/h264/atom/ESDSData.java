package com.lanteza.wms.mediareader.h264.atom;

// the esds box of an MPEG-4 audio or video sample description (ISO 14496-1 ES descriptor)
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	// the DecoderSpecificInfo (for AAC the AudioSpecificConfig)
	public byte[] specData = null;

	/**
	 * Returns the stored array itself, so a caller's changes show up here too.
	 */
	public byte[] getSpecData()
	{
		return specData;
	}
}
