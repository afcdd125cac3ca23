/*
 * Reads media over HTTP for the media cache, using a destination, optional proxy, timeouts,
 * retries and socket buffers; head asks for a path's metadata, read for len bytes at offset off,
 * and close ends the reader.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaCacheHTTPByteReader
{
	public void init();

	public void addProperties(WMSProperties props);

	public void setDestinationAddress(String host, int port);

	public void setProxyAddress(String proxyHost, int proxyPort);

	public void setMaxRetries(int maxRetries);

	public void setReadTimeout(int readTimeout);

	public void setRequestFullURL(boolean requestFullURL);

	public void setConnectionTimeout(int connectionTimeout);

	public void setSendBufferSize(int sendBufferSize);

	public void setReceiveBufferSize(int receiveBufferSize);

	public void close();

	public MediaCacheHTTPByteReaderResult head(String reqPath);

	public MediaCacheHTTPByteReaderResult read(String reqPath, long off, int len);
}
