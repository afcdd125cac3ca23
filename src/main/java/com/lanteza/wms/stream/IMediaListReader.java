/*
 * Contract for reading a media list. It takes a reader item and properties, and init receives the
 * application instance, stream, extension, base path, media name and HTTP session. Its other
 * methods open by base path and media name, check open state, return the list and close.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

/**
 * Reads a media list (the renditions of a stream, e.g. from a SMIL file).
 */
public interface IMediaListReader
{
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties props);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName, IHTTPStreamerSession httpSession);
	public void open(String basePath, String mediaName);
	public boolean isOpen();
	public MediaList getMediaList();
	public void close();
}
