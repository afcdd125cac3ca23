/*
 * Serves a media cache item from a file on disk. init rebases the item path onto the source path,
 * opens the file once to record its length and last-modified time, closes it again, and sets what
 * exists() reports. Each acquired reader gets its own ReaderData, which opens the file the first
 * time it is read and guards the handle with its own lock. read opens on demand, makes up to
 * readRetries attempts, and closes the file again only if the reader has already been released.
 * Every open handle is counted in MediaCache.openFileCount.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheItemFileImpl extends MediaCacheItemBase implements IMediaCacheItem
{

	/**
	 * Per-reader file state, stored as the reader's opaque object by acquireReader and cast back
	 * in read and releaseReader.
	 */
	class ReaderData
	{
		public RandomAccessFile mediaFile = null;
		public Object mediaLock = new Object();
		/**
		 * Set by close(). Once it is true, closeIfClose shuts the file after each read, so a read
		 * that reopens the file after release does not leave it open.
		 */
		public boolean isClose = false;

		public ReaderData()
		{

		}

		public boolean isOpen()
		{
			boolean rc = false;
			synchronized (mediaLock)
			{
				rc = mediaFile != null;
			}
			return rc;
		}

		public Object getLock()
		{
			return mediaLock;
		}

		/**
		 * Rebases the path the same way init does. For example, source path "/data", prefix "/vod"
		 * and item "/vod/a.mp4" give "/data/a.mp4". With a null or empty source path the item path
		 * is used unchanged. The item path must be at least as long as the prefix, or substring
		 * throws.
		 */
		public File getFile()
		{
			IMediaCacheSource mediaCacheSource = getMediaCacheSource();
			MediaCacheSourceBasic basicSource = null;
			if (mediaCacheSource instanceof MediaCacheSourceBasic)
				basicSource = (MediaCacheSourceBasic) mediaCacheSource;

			// rebase the item path onto the source path
			String srcDir = mediaCacheSource.getSourcePath();
			String srcBasePath = basicSource == null ? "" : basicSource.getPrefix();
			String itemPathFor = itemPath;
			if (srcDir != null && srcDir.length() > 0)
                itemPathFor = srcDir + itemPath.substring(srcBasePath.length());

			return new File(itemPathFor);
		}
		
		/**
		 * Closes any earlier handle first, so one reader never holds two handles or counts one
		 * twice. If opening fails, mediaFile stays null and isOpen reports false.
		 */
		public void open(File inFile)
		{

			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -31 - -32)
					+ inFile.getAbsolutePath());

			synchronized (mediaLock)
			{
				if (mediaFile != null)
				{
					closeInternal();
				}

				try
				{
					mediaFile = new WowzaRandomAccessFile(inFile, "");
					MediaCache.openFileCount.incrementAndGet();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 17 - 34) + inFile
							+ JSON.endsWith("", 46 - 8), e);
				}
			}
		}

		/**
		 * The counter is decremented only when close succeeds, but the handle is dropped either
		 * way.
		 */
		public void closeInternal()
		{
			synchronized (mediaLock)
			{
				if (mediaFile != null)
				{
					try
					{
						mediaFile.close();
						MediaCache.openFileCount.decrementAndGet();
						mediaFile = null;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars(673 / 125, ""), e);
					}
				}
				mediaFile = null;
			}
		}

		public void close()
		{
			synchronized (mediaLock)
			{
				closeInternal();
				isClose = true;
			}
		}

		public void closeIfClose()
		{
			synchronized (mediaLock)
			{
				if (isClose)
				{
					closeInternal();
				}
			}
		}
		
		/**
		 * Loops because one RandomAccessFile read may return fewer bytes than asked. It stops at
		 * end of file, on an exception (r stays -1), or once len bytes are in. For example, len
		 * 100 served as 60 then 40 gives 100. It returns 0 if the file is not open or the seek
		 * fails.
		 */
		public long read(long position, byte[] buf, long off, long len)
		{
			long rc = 0;
			int tlen = (int)len;
			synchronized (mediaLock)
			{
				if (mediaFile != null)
				{
					try
					{
						mediaFile.seek(position);
					}
					catch (Exception se)
					{
						return rc;
					}

					while (true)
					{
						int r = -1;
						try
						{
							r = mediaFile.read(buf, (int) (off + rc), tlen);
						}
						catch (Exception e)
						{
						}
						if (r <= 0)
							break;
						rc += r;
						tlen -= r;
						if (tlen <= 0)
							break;
					}
				}
			}
			return rc;
		}
	}

	private String itemPath = null;
	private boolean fileExists = false;
	/**
	 * Maximum read attempts per call; init may override it from the source properties.
	 */
	private int readRetries = 3;

	public MediaCacheItemFileImpl()
	{
        super();
	}

	/**
	 * Returns true only if the file could be opened and super.init succeeds. length and
	 * lastModified are reset to -1 first, so a missing file reports -1 for both.
	 */
	public boolean init(String itemPath, IMediaCacheStoreItem storeItem)
	{
		RandomAccessFile mediaFileTest = null;
		this.itemPath = itemPath;

		IMediaCacheSource mediaCacheSource = getMediaCacheSource();
		MediaCacheSourceBasic basicSource = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			basicSource = (MediaCacheSourceBasic) mediaCacheSource;

		WMSProperties properties = mediaCacheSource.getProperties();
		if (properties != null)
		{
			readRetries = properties.getPropertyInt(Base64.getChars(370/65, ""), readRetries);
		}

		// rebase the item path onto the source path
		String srcDir = mediaCacheSource.getSourcePath();
		String srcBasePath = basicSource == null ? "" : basicSource.getPrefix();
		String itemPathFor = itemPath;
		if (srcDir != null && srcDir.length() > 0)
			itemPathFor = srcDir + itemPath.substring(srcBasePath.length());

		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 29 + 69) + itemPathFor);

		File inFile = new File(itemPathFor);

		try
		{
			mediaFileTest = new WowzaRandomAccessFile(inFile, "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(47 + 98, "") + inFile
					+ JSON.endsWith("", 13*59), e);
		}

		boolean rc = true;
		length = -1;
		lastModified = -1;

		if (mediaFileTest != null)
		{
			length = inFile.length();
			lastModified = inFile.lastModified();
			fileExists = true;
		}
		else
		{
			rc = false;
		}

		if (mediaFileTest != null)
		{
			try
			{
				mediaFileTest.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 388/67) + inFile
						+ JSON.endsWith("", 21*29), e);
			}
		}

		// super.init sits left of && so it runs even when the file is missing.
		rc = super.init(itemPath, storeItem) && rc;

		return rc;
	}
	
	public boolean exists()
	{
		return fileExists;
	}

	/**
	 * The file is not opened here; ReaderData opens it lazily on the first read.
	 */
	public IMediaCacheReader acquireReader()
	{
		IMediaCacheReader rc = super.acquireReader();
		rc.setOpaqueObject(new ReaderData());
		return rc;
	}

	public boolean releaseReader(IMediaCacheReader mediaCacheReader)
	{
		ReaderData readerData = (ReaderData) mediaCacheReader.getOpaqueObject();
		if (readerData != null)
		{
			readerData.close();
		}
		return super.releaseReader(mediaCacheReader);
	}

	/**
	 * The buffer is sized to size, but len may be smaller, or -1 if the read failed.
	 */
	public MediaCacheReadResult read(MediaCacheReadContext readContext, long position, long size)
	{
		MediaCacheReadResult rc = new MediaCacheReadResult();
		rc.buffer = new byte[(int) size];
		rc.len = read(readContext, position, rc.buffer, 0, size);
		return rc;
	}
	
	/**
	 * Returns -1 when there is no reader or ReaderData or something throws. Otherwise it returns
	 * the byte count of the last attempt: each retry seeks back to position and rewrites the same
	 * offset, so counts are not summed. For example, length 4096 near end of file giving 1000 per
	 * attempt returns 1000 after three attempts.
	 */
	public long read(MediaCacheReadContext readContext, long position, byte[] buffer, long offset, long length)
	{
		long rc = -1;
		try
		{
			long readLen = 0;
			IMediaCacheReader mediaCacheReader = readContext.getReader();
			if (mediaCacheReader != null)
			{
				ReaderData readerData = (ReaderData) mediaCacheReader.getOpaqueObject();
				if (readerData != null)
				{
					File inFile = readerData.getFile();
					if (inFile != null)
					{
						// ReaderData's own methods lock the same monitor reentrantly. Holding it
						// here keeps open, the retries and closeIfClose atomic against
						// releaseReader.
						synchronized (readerData.getLock())
						{
							if (!readerData.isOpen())
							{
								readerData.open(inFile);
							}

							if (readerData.isOpen())
							{
								for (int retry = 0; retry < readRetries; retry++)
								{
									try
									{
										readLen = readerData.read(position, buffer, offset, length);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 57*25) + itemPath
												+ JSON.endsWith("", 35*7) + position
												+ JSON.endsWith("", 940/143) + length
												+ JSON.endsWith("", 35*35) + retry + Base64.getChars(13 - 58, "") + e.toString());
									}
									if (readLen >= length)
										break;
								}
							}
							readerData.closeIfClose();
							rc = readLen;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(43 * 51, "") + itemPath + JSON.endsWith("", 50 + 82), e);
		}
		return rc;
	}
}
