package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

/**
 * Supplies the media list of a stream in place of reading it from a file.
 */
public interface IMediaListProvider
{
	/**
	 * The reader and the stream name are passed along with the stream itself.
	 */
	public MediaList resolveMediaList(IMediaListReader mediaListReader, IMediaStream stream, String streamName);
}
