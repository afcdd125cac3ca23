package com.lanteza.wms.media.model;

/**
 * Implementations must supply every ICodecConfigInfoVideo getter except getNALUnitLen.
 */
public abstract class CodecConfigInfoVideoBase implements ICodecConfigInfoVideo
{
	// codecs without NAL units (MPEG-2, MPEG-4 part 2) have no NAL unit length
	public int getNALUnitLen()
	{
		return 0;
	}
}
