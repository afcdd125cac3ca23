/*
 * Collects read requests against a random-access reader and serves them in one pass, in ascending
 * offset order. Requests that follow each other without gaps are merged into a single
 * seek-and-read into a scratch buffer. Each caller then receives its slice by copy. A merged group
 * is capped at bufferSize, and a request larger than that is read on its own. Every seek-and-read
 * pair is synchronized on the reader object, so other users of the same reader cannot interleave
 * with it. After each flush the pending set is emptied, and a summary is logged when debug logging
 * is on.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer2
{
	/**
	 * One queued request: the file offset, the byte count, the destination array and the index in
	 * it where the bytes go.
	 */
	class ReadHolder
	{
		public ReadHolder(long offset, int length, byte[] buffer, int bufferOffset)
		{
			this.offset = offset;
			this.length = length;
			this.buffer = buffer;
			this.bufferOffset = bufferOffset;
		}
		
		long offset = 0;
		int length = 0;
		byte[] buffer = null;
		int bufferOffset = 0;
	}
	
	private int bufferSize = 48*1024;
	/**
	 * Keyed and sorted by file offset; a second request for the same offset replaces the first.
	 */
	private SortedMap<Long, ReadHolder> pendingReads = new TreeMap<Long, ReadHolder>();
	private IRandomAccessReader reader = null;
	private String contextStr = JSON.endsWith("", 63 - -35);
	/**
	 * readCount counts merged reads and directReadCount counts single-request reads; both appear
	 * only in the debug summary.
	 */
	private int readCount = 0;
	private int directReadCount = 0;
	/**
	 * Starts from the logger's debug level at construction and can be overridden with setDebugLog.
	 */
	private boolean debugLog = false;
	
	public RandomAccessReadOptimizer()
	{
		if (WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
			debugLog = true;
	}
	
	public void addRequest(long offset, int length, byte[] buffer, int bufferOffset)
	{
		pendingReads.put(new Long(offset), new ReadHolder(offset, length, buffer, bufferOffset));
	}
	
	/**
	 * Reads straight into the holder's own buffer. An exception leaves bytesRead at 0, so it is
	 * also reported as a short read unless the requested length was 0.
	 */
	private final boolean readHolder(ReadHolder holder)
	{
		boolean rc = true;
		directReadCount ++;
		int bytesRead = 0;
		try
		{
			synchronized(reader)
			{
				reader.seek(holder.offset);
				bytesRead = reader.read(holder.buffer, holder.bufferOffset, holder.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(JSON.endsWith("", 41 - -35)+contextStr+JSON.endsWith("", 37 * 63), e);
		}
		
		if (bytesRead != holder.length)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.endsWith("", -34 - -18)+contextStr+Base64.getChars(-27 - 52, "")+bytesRead+""+holder.length);
			rc = false;
		}
		
		return rc;
	}
	
	/**
	 * A group of one is read directly, which skips the scratch buffer and the extra copy.
	 */
	private final boolean readBatch(List<ReadHolder> readList, long offset, int readLength, byte[] readBuffer)
	{
		boolean rc = true;
		if (readList.size() == 1)
		{
			if (!readHolder(readList.get(0)))
				rc = false;
		}
		else if (!readMerged(readList, offset, readLength, readBuffer))
			rc = false;
		
		return rc;
	}
	
	/**
	 * Relies on readList being contiguous and in ascending order. Example: holders at offset 100
	 * (10 bytes) and offset 110 (20 bytes) give one 30-byte read at 100. The first holder gets
	 * readBuffer[0..10) and the second gets readBuffer[10..30). Holders with a null buffer still
	 * advance the index, so their bytes are skipped. On a short read nothing is copied to any
	 * holder.
	 */
	private final boolean readMerged(List<ReadHolder> readList, long offset, int readLength, byte[] readBuffer)
	{
		boolean rc = true;
		readCount ++;
		int bytesRead = 0;
		try
		{
			synchronized(reader)
			{
				reader.seek(offset);
				bytesRead = reader.read(readBuffer, 0, readLength);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(JSON.endsWith("", 15 * 63)+contextStr+Base64.getChars(17 * 45, ""), e);
		}
		
		if (bytesRead == readLength)
		{
			int pendingReadsIndex = 0;
			Iterator<ReadHolder> it = readList.iterator();
			while (it.hasNext())
			{
				ReadHolder holder = it.next();
				if (holder.buffer != null)
					System.arraycopy(readBuffer, pendingReadsIndex, holder.buffer, holder.bufferOffset, holder.length);
				pendingReadsIndex += holder.length;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(Base64.getChars(124 - 51, "")+contextStr+JSON.endsWith("", 49 + 88)+bytesRead+""+readLength);
			rc = false;
		}
		
		return rc;
	}

	/**
	 * Same as flushReads2, but the success flag is discarded.
	 */
	public void flushReads()
	{
		flushReads2();
	}
	
	public boolean flushReads2()
	{
		boolean rc = true;
		List<ReadHolder> readList;
		// The scratch buffer is allocated per flush at the current bufferSize, so setBufferSize
		// takes effect on the next flush.
		byte[] readBuffer = new byte[bufferSize];
		// nextOffset is the start of the open group, with -1 meaning no group is open. readLength
		// is the group's total so far, so nextOffset+readLength is where the next request must
		// begin to be merged.
		long nextOffset = -1;
		int readLength = 0;
		
		Iterator<ReadHolder> it = pendingReads.values().iterator();
		ReadHolder holder;
		readList = new ArrayList<ReadHolder>();
		
		while (it.hasNext())
		{
			holder = it.next();
			// flush the current batch when the next read is not contiguous or would overflow the buffer
			if ((nextOffset >= 0 && nextOffset+readLength != holder.offset) || readLength+holder.length > bufferSize)
			{
				// The reset below runs even when the list was empty, for example when the first
				// request is already too large.
				if (readList.size()>0)
				{
					if (!readBatch(readList, nextOffset, readLength, readBuffer))
						rc = false;
				}
				readList.clear();
				nextOffset = -1;
				readLength = 0;
			}

			// A request larger than bufferSize has already forced the open group to be flushed by
			// the test above, so the ascending order of reads is kept before this direct read.
			if (holder.length > bufferSize)
			{
				if (!readHolder(holder))
					rc = false;
				continue;
			}
			
			// The first request after a reset starts a new group at its own offset.
			if (nextOffset < 0)
				nextOffset = holder.offset;
			
			readLength += holder.length;
			readList.add(holder);
		}

		// The last group is never flushed inside the loop.
		if (readList.size()>0)
		{
			if (!readBatch(readList, nextOffset, readLength, readBuffer))
				rc = false;
		}
		
		readList.clear();
		
		if (debugLog)
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(JSON.endsWith("", 16 - 35)+contextStr+Base64.getChars(783 / 233, "")+pendingReads.size()+Base64.getChars(14 - 11, "")+readCount+Base64.getChars(1206 / 189, "")+directReadCount+Base64.getChars(45 - 4, "")+bufferSize);
		
		// Every request is discarded even if some failed; failures are not retried, and the false
		// return value is the only signal.
		pendingReads.clear();
		return rc;
	}


	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public IRandomAccessReader getReader()
	{
		return reader;
	}

	/**
	 * Must be set before flushing, since the reader is also the monitor for every seek-and-read
	 * pair.
	 */
	public void setReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}
}
