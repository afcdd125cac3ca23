package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.MediaStream;

/**
 * A stream that plays files (its player is a MediaStreamFilePlay); nothing is published into it.
 */
public class MediaStreamFile extends MediaStream
{
	/**
	 * Does nothing, since a file stream has nothing published into it.
	 */
	public void publish()
	{
	}

	public void trim()
	{
	}
}
