package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;

// Bytes of one fragment read from a file, and whether reading it succeeded
public class SmoothStreamerFileFragmentList
{
	public PacketFragmentList fragmentList = null;
	/**
	 * Starts true, so a failed read must set it to false.
	 */
	public boolean fillSuccessful = true;
}
