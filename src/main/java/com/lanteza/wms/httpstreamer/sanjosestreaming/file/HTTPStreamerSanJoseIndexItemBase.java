/*
 * Supplies the storage behind the HDS index item interface: fragment number and start and stop
 * timecodes, all zero until set. Only the getters belong to that interface; the setters are used
 * by whatever code builds the index.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

// One fragment of an HDS stream: number and time span (ms)
public abstract class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}
}
