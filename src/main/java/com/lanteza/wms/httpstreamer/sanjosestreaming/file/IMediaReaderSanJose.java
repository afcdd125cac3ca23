/*
 * Declares a reader that indexes an HDS item and fills a chunk from an index item, capped by a
 * maximum bits-per-second value. The reader is then closed.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

public interface IMediaReaderSanJose
{
	void fillChunk(HTTPStreamerSanJoseIndexItem item, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int maxBitsPerSecond);

	void indexFile(HTTPStreamerSanJoseIndexItem item);

	void close();
}
