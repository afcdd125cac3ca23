/*
 * Adapts a media cache reader to IRandomAccessReader. init finds the cache for the application,
 * resolves the context media name, and acquires a cache reader. open reacquires one if needed and
 * throws IOException when there is no item or the item does not exist. read clamps each request to
 * the length captured at acquisition and adds the bytes read to the optional performance counters.
 * close hands the reader back to the cache and clears it, so a later open acquires a new one.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class MediaCacheRandomAccessReader implements IRandomAccessReader,
		ITrackRandomAccessReaderPerformance
{

	private IOPerformanceCounter streamIOTracker = null;
	private IOPerformanceCounter clientIOTracker = null;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	/**
	 * Only stored and returned through the getter and setter; reads here do not use it.
	 */
	protected int direction = 1;
	protected MediaCache mediaCache = null;
	private IMediaCacheItem mediaCacheItem = null;
	private IMediaCacheReader mediaReader = null;
	private boolean opened = false;
	/**
	 * Captured when the reader is acquired; read clamps against it, while length() asks the reader
	 * on every call.
	 */
	private long mediaLength = 0;
	private String contextMediaName = null;

	public MediaCacheRandomAccessReader()
	{
		
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.fullPath = this.basePath + "" + this.mediaName;
		
		// The cache is looked up only if unset, so a subclass that already resolved it skips the
		// lookup.
		if (mediaCache == null)
			mediaCache = MediaCacheImpl.getMediaCache(appInstance);
		
		if (mediaCache != null)
		{
			contextMediaName = mediaCache.getMediaNameFromContext(appInstance, stream, basePath, mediaName,
					mediaExtension);
			acquireMediaItem();
		}
	}

	/**
	 * Does nothing when contextMediaName is null, as after an init that found no cache.
	 */
	private final void acquireMediaItem()
	{
		if (contextMediaName != null)
		{
			mediaReader = mediaCache.acquireReader(contextMediaName);
			if (mediaReader != null)
			{
				mediaCacheItem = mediaReader.getMediaCacheItem();
				mediaLength = mediaReader.length();
			}
		}
	}

	public void open() throws IOException
	{
		if (mediaCacheItem == null || mediaReader == null)
		{
			acquireMediaItem();
		}

		if (mediaCacheItem == null)
		{
			throw new IOException(JSON.endsWith("", 49 * 19) + this.mediaName);
		}

		if (!mediaCacheItem.exists())
		{
			throw new IOException(Base64.getChars(52 - 18, "") + this.mediaName);
		}
		opened = true;
	}

	/**
	 * Releases only when both the item and the reader are held, then clears them so open can
	 * reacquire through contextMediaName.
	 */
	public void close() throws IOException
	{
		if (mediaCacheItem != null && mediaReader != null)
		{
			mediaCache.releaseReader(mediaReader);
		}
		mediaCacheItem = null;
		mediaReader = null;
		opened = false;
	}

	public boolean isOpen()
	{
		return opened;
	}

	public boolean exists()
	{
		return mediaReader != null;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getPath()
	{
		return fullPath;
	}

	public long lastModified()
	{
		return mediaReader != null ? mediaReader.lastModified() : 0;
	}

	public long length()
	{
		return mediaReader != null ? mediaReader.length() : 0;
	}

	/**
	 * Negative positions are clamped to 0.
	 */
	public void seek(long pos)
	{
		if (pos < 0)
			pos = 0;
		if (mediaReader != null)
			mediaReader.seek(pos);
	}

	public long getFilePointer()
	{
		return mediaReader != null ? mediaReader.getFilePointer() : 0;
	}

	/**
	 * Returns 0 when not open. For example, mediaLength 1000, pointer 900 and len 200 shrink len
	 * to 100. A pointer at or past the end makes len ≤ 0, so nothing is read.
	 */
	public int read(byte[] readBuffer, int offset, int len)
	{
		if (!isOpen())
			return 0;
		int readLen = 0;
		if (mediaReader != null)
		{
			if (mediaReader.getFilePointer() + len > mediaLength)
			{
				len = (int) (mediaLength - mediaReader.getFilePointer());
			}
			if (len > 0)
			{
				readLen = mediaReader.read(readBuffer, offset, len);
				if (streamIOTracker != null)
					streamIOTracker.incrementFileIn(readLen);
				if (clientIOTracker != null)
					clientIOTracker.incrementFileIn(readLen);
			}
		}
		return readLen;
	}

	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		clientIOTracker = ioPerformanceCounter;
	}

	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		streamIOTracker = ioPerformanceCounter;
	}
}
