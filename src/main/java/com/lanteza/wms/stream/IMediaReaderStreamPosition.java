package com.lanteza.wms.stream;

/**
 * A position in a media file that a reader can return to.
 */
public interface IMediaReaderStreamPosition
{
	/**
	 * Check isValid before passing a position back to setStreamPosition.
	 */
	public boolean isValid();
}
