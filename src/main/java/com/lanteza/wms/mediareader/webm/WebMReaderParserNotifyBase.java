package com.lanteza.wms.mediareader.webm;

// receives what WebMReaderParser finds; every method does nothing here: listeners override those they need
public class WebMReaderParserNotifyBase
{
	// a track entry: its number, UID, raw bytes, default frame duration (ns), codec id, language and codec private data
	public void onTrack(long trackNumber, long trackUID, byte[] data, long defaultDuration, String codecID, String lang, byte[] codecPrivateData)
	{
	}

	// the video settings of a track entry: pixel width and height, {pixel width, pixel height, display width, display height}, frame rate, interlacing
	public void onTrackVideo(long trackNumber, long trackUID, long pixelWidth, long pixelHeight, long[] dims, double fps, boolean interlaced)
	{
	}

	/**
	 * The audio settings of a track entry. The output frequency already falls back to the sampling
	 * frequency when absent.
	 */
	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
