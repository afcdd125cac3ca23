package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * One DVR repeater item as sent to an edge: its serialized header bytes, optional data bytes, timecode and
 * packet type.
 */
public class DvrRepeaterHolderSerialized
{
	/**
	 * Header bytes run from header[hoffset] for hlen bytes. The fields are public, and the getters
	 * return the same array.
	 */
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;

	/**
	 * Data is optional, so data may stay null.
	 */
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;

	public long timecode = 0;
	public int type = 0;

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}
}
