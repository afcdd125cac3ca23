package com.lanteza.wms.mediacache.impl;

/**
 * The answer of one HTTP request of a media cache HTTP reader: status, sizes, the content range it
 * served (roffset, rlen), its data (buffer, after headerLength bytes of header), tries and time taken.
 */
public class MediaCacheHTTPByteReaderResult
{
	public int status = 0;
	public long contentLength = 0;
	/**
	 * Data starts headerLength bytes into buffer and runs contentLength bytes; the item's read
	 * copies exactly that slice.
	 */
	public long headerLength = 0;
	public long lastModified = 0;
	public byte[] buffer = null;
	public long roffset = 0;
	public long rlen = 0;
	public int tries = 0;
	public long elapseTime = 0;
}
