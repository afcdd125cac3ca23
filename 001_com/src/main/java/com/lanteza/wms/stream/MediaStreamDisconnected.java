package com.lanteza.wms.stream;

/**
 * A stream that belongs to no client and publishes nothing; it stands in where a reader or
 * a file lookup needs a stream.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public void publish()
	{
	}

	public void trim()
	{
	}
}
