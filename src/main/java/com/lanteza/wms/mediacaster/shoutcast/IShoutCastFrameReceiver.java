package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

/**
 * Takes what the SHOUTcast decoder finds in the stream: headers, metadata and audio frames.
 */
public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> headerData);
	public void onMetaData(Map<String, String> metaData);
	public void onCodecConfigAAC(AACFrame aacFrame, byte[] data, long pts);
	public void onFrameAAC(AACFrame aacFrame, byte[] data, long pts);
	/**
	 * The receiver writes the header before the frame body and the trailer after it, so all three
	 * arrays must be non-null.
	 */
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] mp3Frame, byte[] mp3FrameHeader, byte[] mp3FrameTrailer);
	public void onTrim();
}
