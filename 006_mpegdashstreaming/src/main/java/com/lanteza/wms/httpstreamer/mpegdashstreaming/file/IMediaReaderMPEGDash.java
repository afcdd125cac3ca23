package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;

public interface IMediaReaderMPEGDash
{
	void fillChunk(HTTPStreamerMPEGDashIndexItem indexFileItem, IHTTPStreamerMPEGDashIndexItem item, MPEGDashDashChunk chunk);

	void indexFile(HTTPStreamerMPEGDashIndexItem item);

	void close();
}
