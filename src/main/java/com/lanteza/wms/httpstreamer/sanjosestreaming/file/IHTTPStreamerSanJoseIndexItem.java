/*
 * Read-only view of one HDS fragment: its number and its start and stop timecodes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public interface IHTTPStreamerSanJoseIndexItem
{
	int getIndex();

	long getStartTimecode();

	long getStopTimecode();
}
