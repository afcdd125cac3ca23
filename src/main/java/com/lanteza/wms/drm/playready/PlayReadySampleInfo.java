package com.lanteza.wms.drm.playready;

/**
 * The key, IV and sub sample layout needed to decrypt one sample.
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0; // 1 for ctr, 2 for cbc
	public boolean isLocalKeyId = false; // key id given by the fragment rather than the track
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;
}
