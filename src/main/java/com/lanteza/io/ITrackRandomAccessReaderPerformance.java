package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * A reader that counts the bytes it reads for the stream and for the client.
 */
public interface ITrackRandomAccessReaderPerformance
{
	/**
	 * Counter for bytes read on behalf of the stream. The client counter is set separately.
	 */
	public void setStreamIOTracker(IOPerformanceCounter streamIOTracker);

	public void setClientIOTracker(IOPerformanceCounter clientIOTracker);
}
