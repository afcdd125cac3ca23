package com.lanteza.wms.mediareader.h264;

// the sample of each track where an H264Cursor stands (-1: track absent or at its end)
public class H264CursorPosition
{
	public long videoSample = -1;
	public long audioSample = -1;
	public long dataSample = -1;
	/**
	 * Kept apart from dataSample so that a finished data track can be restored as finished.
	 */
	public boolean dataAtEnd = false;
}
