package com.lanteza.wms.stream;

/**
 * A stream that belongs to no client and publishes nothing; it stands in where a reader or
 * a file lookup needs a stream.
 */
public class MediaStreamDisconnected extends MediaStream
{
	/**
	 * Takes the name without entering the stream in the stream map, which holds the
	 * published streams of the application instance.
	 */
	public void setName(String s, String alternateGroupName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// All fields change under one lock so that no other thread holding it sees a half-set
		// name.
		synchronized (lock)
		{
			name = s;
			this.ext = ext;
			this.queryStr = queryStr;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
		}
	}

	/**
	 * Not in the stream map, so there is nothing to take out of it.
	 */
	public void shutdown()
	{
	}

	/**
	 * publish and trim do nothing, because this stream has no client and publishes nothing.
	 */
	public void publish()
	{
	}

	public void trim()
	{
	}
}
