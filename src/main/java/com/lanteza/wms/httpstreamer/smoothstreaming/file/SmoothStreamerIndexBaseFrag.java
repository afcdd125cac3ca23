package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// Start and end (100ns units) of one fragment of a file index
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	/**
	 * -1 marks an end not yet set; 0 is a valid start.
	 */
	public long endTimecode = -1;
}
