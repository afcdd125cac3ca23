package com.lanteza.wms.drm.playready;

/**
 * The two counts together give the full length of one sub sample.
 */
public class PlayReadySubSampleInfo
{
	public int bytesClear = 0; // count of clear bytes at the start of the sub sample
	public int bytesEncrypted = 0; // count of encrypted bytes that follow them
}
