/*
 * Declares a reader that turns a media file into DASH data. It is initialized with the application
 * instance, stream, reader name and paths, opened, used to index an item and to fill chunks from
 * index items, and then closed.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaReaderMPEGDash
{
	void fillChunk(HTTPStreamerMPEGDashIndexItem indexFileItem, IHTTPStreamerMPEGDashIndexItem item, MPEGDashDashChunk chunk);

	void indexFile(HTTPStreamerMPEGDashIndexItem item);

	void close();

	void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderName, String basePath, String mediaName);

	void open(String basePath, String mediaName);
}
