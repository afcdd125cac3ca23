/*
 * Pairs a set of ID3v2 frames with a length; defaults are null and 0.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public class ID3DeserializeFramesResult
{
	public ID3Frames frames = null;
	public int len = 0;
}
