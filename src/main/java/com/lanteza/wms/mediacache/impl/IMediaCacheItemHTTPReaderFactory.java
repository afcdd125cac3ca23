/*
 * Pool factory for HTTP byte readers tied to one media cache item; it holds destination, proxy,
 * timeouts, retry count, socket buffers and properties matching the reader's own setters, with
 * init as a separate setup step.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.IGenericPoolFactory;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

public interface IMediaCacheItemHTTPReaderFactory extends IGenericPoolFactory<IMediaCacheHTTPByteReader>
{
	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);

	public void setDestinationAddress(String host, int port);

	public void setProxyAddress(String host, int port);

	public void setRequestFullURL(boolean requestFullURL);

	public void setReadTimeout(int readTimeout);

	public void setConnectionTimeout(int connectionTimeout);

	public void setReadRetries(int readRetries);

	public void setSendBufferSize(int sendBufferSize);

	public void setReceiveBufferSize(int receiveBufferSize);

	public void addProperties(WMSProperties properties);

	public void init();
}
