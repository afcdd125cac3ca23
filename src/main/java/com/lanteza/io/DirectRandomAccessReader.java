/*
 * Reads bytes from a media file that the stream resolves at init, and every access to the open
 * RandomAccessFile goes through randomFileLock. init must run first to fix the path. open then
 * creates the handle and caches its length. seek, getFilePointer and read act on that handle only
 * while it is open, and otherwise return 0 or do nothing. read re-measures the cached length when
 * a request could pass it, loops until the request is filled or the end is reached, and reports
 * the bytes read to the optional stream and client performance counters. Errors are logged rather
 * than thrown, except from open and close.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Guards randomFile and localFilelenth, so open, close and reads from different threads never
	 * interleave on the handle.
	 */
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Set after the first failed seek so only that failure is logged for this reader's lifetime;
	 * nothing resets it.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	/**
	 * Counts read calls that got past the length check, including ones that copied zero bytes;
	 * open and close reset it, but readBytes keeps growing.
	 */
	protected long readCount = 0;
	protected long readBytes = 0;
	/**
	 * Cached file length, re-read from the file only when a request could reach past it, so a
	 * growing file is measured lazily instead of on every read.
	 */
	protected long localFilelenth = 0;
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension) 
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// The stream picks the file location from the name, extension and query string; basePath
		// is stored but plays no part in the path.
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}
	
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.endsWith("", 55 - 33),e);
		}
		return 0;
	}
	
	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to the start of the file.
			if (pos < 0)
				pos = 0;
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch (Exception e)
		{
			if (!sentSeekError)
			{
				String errorString = Base64.getChars(9 + 72, "");
				if (e != null)
				{
					StackTraceElement[] stackTrace = e.getStackTrace();
					if (stackTrace != null && stackTrace.length > 0)
					{
						errorString =  stackTrace[0].getClassName() + "" + stackTrace[0].getMethodName() + "" + stackTrace[0].getFileName() + "" + stackTrace[0].getLineNumber() + "";
					}
					errorString = e.toString() + Base64.getChars(45 * 7, "") + errorString +  "";
				}
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.getChars(74 - 62, "") + this.mediaName + "" + errorString + Base64.getChars(10 - -62, "") ,e);
				sentSeekError = true;
			}
		}
	}

	/**
	 * Returns the number of bytes copied into b from off, which can be fewer than len near the
	 * end; returns 0 when closed, when the file is empty, or on error.
	 */
	public int read(byte[] b, int off, int len)
	{
		try
		{
			long fileLength = 0;
			long filePosition = 0;
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					filePosition = randomFile.getFilePointer();
					// Example: pointer 900, len 200, cached length 1000; 1100 exceeds 1000, so the
					// length is read again and picks up data appended since open.
					if (filePosition + len > localFilelenth)
						localFilelenth = randomFile.length();
					fileLength = localFilelenth;
				}
			}
			// A closed reader leaves fileLength at 0, so this also covers the not-open case.
			if (fileLength <= 0)
				return 0;
			int totalRead = 0;
			int localLen = len;
			do
			{
				int readCount = 0;
				// The lock is taken per chunk, not across the loop, so a close or seek from
				// another thread can run between chunks.
				synchronized(randomFileLock)
				{
					if (randomFile != null)
					{
						try
						{
							readCount = randomFile.read(b, off+totalRead, localLen);
						}
						catch (Exception e)
						{
							// A failed chunk read ends the loop as end of file would, keeping the
							// bytes already read.
							readCount = 0;
						}
					}
				}
				if (readCount <= 0)
					break;
				totalRead += readCount;
				localLen -= readCount;
			} while (localLen > 0 && (filePosition + totalRead < fileLength));
			if (streamIOPerformanceCounter != null)
			{
				streamIOPerformanceCounter.incrementFileIn(totalRead);
			}
			if (clientIOPerformanceCounter != null)
			{
				clientIOPerformanceCounter.incrementFileIn(totalRead);
			}
			// This is the field, since the loop's local count is out of scope: one increment per
			// call.
			readCount++;
			readBytes+=totalRead;
			return totalRead;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.endsWith("", 61 * 53),e);
		}
		return 0;
	}
	
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				close();
			// Opens from fullPath, so init must have run; any earlier handle was closed above, and
			// the length is cached fresh.
			randomFile = new WowzaRandomAccessFile(new File(fullPath),"");
			readCount = 0;
			if(randomFile!=null)
				localFilelenth = randomFile.length();
		}
	}
	
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			randomFile = null;
			readCount = 0;
			localFilelenth = 0;
		}
	}
	
	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return randomFile != null;
		}
	}
	
	public int getDirecton()
	{
		return direction;
	}
	
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public boolean exists()
	{
		// Checks the file resolved at init, whether or not it is open.
		return file.exists();
	}

	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.endsWith("", 47 + 62),e);
		}
		return 0;
	}

	public long length()
	{
		try
		{
			// Reports the on-disk size, not the cached length used by read; gives 0 if the lookup
			// throws.
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.endsWith("", 41 * 19),e);
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(
			IOPerformanceCounter clientIOPerformanceCounter)
	{
		this.clientIOPerformanceCounter = clientIOPerformanceCounter;
	}

	public void setStreamIOTracker(
			IOPerformanceCounter streamIOPerformanceCounter)
	{
		this.streamIOPerformanceCounter = streamIOPerformanceCounter;
	}

	public long getReadCount() 
	{
		return readCount;
	}
	
	public long getReadBytes() 
	{
		return readBytes;
	}
}
