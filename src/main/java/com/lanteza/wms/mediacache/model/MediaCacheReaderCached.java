/*
 * Serves byte-range reads of one cached media item by splitting each request into cache blocks and
 * choosing a source for each block. A block may come from another reader's fetch that is still in
 * progress, from the local cache file, from a fresh whole-block source fetch that is then queued
 * for writing to the cache, or straight from the source when the pending-write budget refuses. One
 * file handle, guarded by `lock`, is opened lazily, replaced by open and released by close.
 * Readers waiting on a block poll its readResult: the fetching reader sets it to 1 with a buffer,
 * or to 2 on failure, and then notifies. After the block loop, read-ahead may fire once per block.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderCached extends MediaCacheReaderBase implements IMediaCacheReader
{

	/**
	 * Snapshot of the item length taken in open; read clamps requests to it, so before open the
	 * clamp gives zero and read returns 0.
	 */
	protected long length = 0;
	
	protected RandomAccessFile filePtr = null;

	/**
	 * Block id of the last read-ahead trigger; -1 means none yet, so the first qualifying position
	 * fires.
	 */
	protected long lastReadAheadBlockId = -1;
	
	/**
	 * Set by close so that a cache-file read that reopened the handle through ensureOpen closes it
	 * again when it finishes.
	 */
	protected boolean isClose = false;
	
	/**
	 * Guards filePtr and isClose. Java monitors are reentrant, so the nested synchronized(lock) in
	 * close, ensureOpen and openFile, called while read already holds it, does not block.
	 */
	protected Object lock = new Object();
	
	public MediaCacheReaderCached()
	{
	}

	public void open()
	{
    	length = mediaCacheItem.length();
        openFile(mediaCacheItem.getMediaFile());
	}

    /**
     * Closes any existing handle before opening a new one, keeping the global open-file count
     * balanced. A null file or a failed open leaves filePtr null.
     */
    private final void openFile(File mediaFile)
    {
    	synchronized(lock)
    	{
			if (filePtr != null)
			{
				try
				{
					filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars(53 - -1, "")+mediaCacheItem.getMediaName()+JSON.endsWith("", 891 / 232), e);
				}
				// Cleared even when close threw, so a broken handle is never reused.
				filePtr = null;
			}
			
			try
			{
				if (mediaFile != null)
				{
					filePtr = new WowzaRandomAccessFile(mediaFile, "");
					// Counted only after the constructor succeeded, so a failed open never
					// inflates the count.
					MediaCache.openFileCount.incrementAndGet();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars(31 - -30, "")+mediaCacheItem.getMediaName()+JSON.endsWith("", 33 * 5), e);
			}
    	}
    }
    
    /**
     * Returns false when no handle could be opened, which makes read skip the cache-file copy and
     * leave that block without data.
     */
    private final boolean ensureOpen(File mediaFile)
    {
    	boolean rc = false;

    	synchronized(lock)
    	{
	    	if (filePtr == null)
	    	{
	            openFile(mediaFile);
	    	}
	    	
	    	rc = filePtr != null;
    	}
    	
    	return rc;
    }
    
    /**
     * Unlike close, this does not set isClose; read uses it to drop a handle it reopened after
     * close.
     */
    private final void closeFile()
    {
    	synchronized(lock)
    	{
			if (filePtr != null)
			{
				try
				{
					filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars(60 - -55, ""), e);
				}
			}
	    	filePtr = null;
    	}
    }

	/**
	 * A later read can still reopen the file through ensureOpen, but it closes the handle again
	 * before returning.
	 */
	public void close()
	{
		synchronized(lock)
		{
			closeFile();
			isClose = true;
		}
	}

    public long length()
    {
    	return mediaCacheItem.length();
    }
    
    public long lastModified()
    {
    	return mediaCacheItem.lastModified();
    }
    
    /**
     * Returns the bytes copied into buffer at offset and advances pos by that count. It stops at
     * the first block that cannot be fully supplied, so the result can be shorter than len.
     */
    public int read(byte[] buffer, int offset, int len)
    {
		int readLen = 0;
					
		int segLen = len;
		// Example: length 1000, pos 900, len 256 gives segLen 100.
		if ((pos + segLen) > length)
			segLen = (int)(length - pos);
		
		// At or past the end this returns 0 and leaves pos unchanged.
		if (segLen <= 0)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(56 - 49, ""));
			return 0;
		}
		
        IMediaCacheSource mediaCacheSource = this.mediaCacheItem.getMediaCacheSource();
        MediaCache mediaCache = mediaCacheSource.getMediaCache();
		MediaCachePerformanceCounter cacheReadsCount = mediaCache.getPerformanceCount();
		MediaCachePerformanceCounter readsCount = mediaCacheItem.getMediaCacheSource().getPerformanceCount();

        File mediaFile = mediaCacheItem.getMediaFile();

        if (mediaFile != null)
        {       	
        	// Gives the first block id and the block count covering pos to pos+segLen.
        	MediaCacheBlockPtr blockData = mediaCacheItem.getBlockPtr(pos, segLen);
        	
        	long blockId = blockData.getBlockId();
        	long blockCount = blockData.getBlockCount();

        	for(int idx = 0; idx < blockCount; idx++)
        	{
        		long blockSize = blockData.getBlockSize();
        		// Worked example with blockSize 262144, pos 300000, segLen 500000 and blockId 1.
        		// For idx 0: posStart 262144, posStart2 300000, segLen2 min(500000, 224288) =
        		// 224288. For idx 1: posStart 524288, segLen2 capped at 262144. For idx 2: segLen2
        		// = 500000 - 486432 = 13568.
        		long posStart = (blockId + idx) * blockSize;

        		long posStart2 = posStart;
	    		if (posStart < pos)
	    			posStart2 = pos;

		        long segLen2 = segLen - (posStart2 - pos);
		        if (segLen2 > (blockSize - (posStart2 - posStart)))
		        	segLen2 = blockSize - (posStart2 - posStart);

		    	// The block length cut at the item end (for example 1000000 - 786432 = 213568).
		    	// This is the amount fetched from the source and reserved in the pending-write
		    	// tracker.
		    	long blockSize2 = blockSize;
	    		if ((posStart + blockSize) > length)
	    			blockSize2 = length - posStart;
	    		
		        boolean haveData = false;
	        	MediaCacheBlockPtr pendingWriteBlockPtr = null;
	        	boolean isBlockInCache = false;
	        	MediaCacheBlockPtr writeBlockPtr = null;
	        	
	        	WMSReadWriteLock syncLock = mediaCacheItem.getSyncLock();
	        	// The pending-write lookup, the cache check and the registration of a new pending
	        	// write run under the item's write lock, so another reader's check-then-register
	        	// for the same item cannot interleave.
	        	syncLock.writeLock().lock();
	        	
	        	try
	        	{
		        	// have pending writes
		        	pendingWriteBlockPtr = mediaCacheItem.getPendingWrites(blockId + idx);
	        		
		        	if (pendingWriteBlockPtr == null)
		        	{
		        		// test for cached block
				        isBlockInCache = mediaCacheItem.isBlockInCache(blockId + idx);
				        if (!isBlockInCache)
				        {
				        	// attempt to buffer writes if possible
				        	MediaCachePendingRequestTracker requestTracker = mediaCache.getPendingWriteRequestTracker();
							// When the tracker returns false, writeBlockPtr stays null and the
							// block is read from the source directly into the caller's buffer,
							// without caching.
							if (requestTracker.incPendingRequestSizeIfOK(blockSize2))
							{
								writeBlockPtr = new MediaCacheBlockPtr();
								writeBlockPtr.blockId = blockId + idx;
								writeBlockPtr.blockSize = blockSize;
								writeBlockPtr.blockCount = 1;
								writeBlockPtr.bufferOffset = 0;
								writeBlockPtr.bufferLen = blockSize2;
								// readResult 0 marks the block as in flight for waiting readers;
								// the fetching branch later sets 1 on success or 2 on failure.
								writeBlockPtr.readResult = 0;
								writeBlockPtr.setPendingRequestTracker(requestTracker);
								
								mediaCacheItem.addPendingWrites(writeBlockPtr);
								mediaCacheItem.incPendingWriteCount();
							}
				        }
		        	}
	        	}
	        	catch(Exception e)
	        	{
	        		String errorMsg = Base64.getChars(91 + 101, "");
	        		
	        		Throwable cause = e;
	        		if (cause != null)
	        		{
	        			StackTraceElement[] stes = cause.getStackTrace();
	        			if (stes != null && stes.length > 0)
	        			{
	        				// The error message is built from the exception and its top stack
	        				// frame.
	        				errorMsg = stes[0].getClassName()+""+stes[0].getMethodName()+""+stes[0].getFileName()+""+stes[0].getLineNumber()+"";
	        			}
	        			errorMsg = cause.toString() + JSON.endsWith("", -19 - 63) + errorMsg + "";
	        		}       		
	        		
	        		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 197 / 49) + errorMsg + Base64.getChars(51 * 31, ""), e);
	        	}
        		finally
        		{
        			syncLock.writeLock().unlock();
        		}
	        	
	        	if (pendingWriteBlockPtr != null)
	        	{
	        		readsCount.incHitPendingWrites(segLen2);
	        		cacheReadsCount.incHitPendingWrites(segLen2);
	        		cacheReadsCount.incReadCache(segLen2);
	        		readsCount.incReadCache(segLen2);
	        		
	        		byte[] buf = null;
	        		long bufOff = 0;
	            	
	            	// Waits in 1 ms slices until readResult leaves 0. A result of 1 takes the
	            	// fetched buffer; any other value breaks with buf null, so haveData stays
	            	// false and the block loop ends.
	            	while(true)
	            	{
		            	// wait for write
	        			synchronized(pendingWriteBlockPtr)
	        			{
	        				if (pendingWriteBlockPtr.getReadResult() == 0)
	        				{
			        			try
			        			{
			            			pendingWriteBlockPtr.wait(1);
			        			}
			        			catch(Exception e)
			        			{
			        				WMSLoggerFactory.getLogger(null).error(Base64.getChars(5 * 5, ""), e);
			        			}    		
	        				}
	        			}

	        			synchronized(pendingWriteBlockPtr)
	        			{
	        				int readResult = pendingWriteBlockPtr.getReadResult();
	        				// still pending
	        				if (readResult == 0)
	        					continue;
		        			if (readResult == 1)
		        			{
		        				buf = pendingWriteBlockPtr.getBuffer();
		        				bufOff = pendingWriteBlockPtr.getBufferOffset();
		        			}
	        			}
	        			// read completed
	        			break;
        			}
		    		if (buf != null)
		    		{
		    			// copy read data
		    			System.arraycopy(buf, (int)(bufOff + (posStart2 - posStart)), buffer, (int)(offset + (posStart2 - pos)), (int)segLen2);
		    			readLen += (int)segLen2;
		    			haveData = true;
		    		}	        		
	        	}
        		else if (isBlockInCache)
		        {
		        	readsCount.incHitStore(segLen2);
	        		cacheReadsCount.incHitStore(segLen2);
	        		cacheReadsCount.incReadCache(segLen2);
	        		readsCount.incReadCache(segLen2);
		        	
		    		// read from the cache file
		    		int segOffset = 0;
		            int segLenRead = (int)segLen2;
		    		
		    		// Seek and read happen under lock so that no other thread moves the shared
		    		// handle's position between them.
		    		synchronized(lock)
		    		{
		    			if (ensureOpen(mediaFile))
		    			{
		    				try
		    				{
		    					filePtr.seek(posStart2);
		    				}
		    				catch(Exception e)
		    				{
		    					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 324 / 60)+mediaCacheItem.getMediaName()+""+filePtr+""+buffer+Base64.getChars(1050 / 241, ""), e);
		    				}
		    				// Repeats reads until segLen2 bytes are in. A read of 0 or -1, or an
		    				// exception (readCount stays 0), ends the loop with a short count.
		    				while(true)
		    				{
		    					int readCount = 0;
		    					try
		    					{
				    				readCount = filePtr.read(buffer, (int)(offset + (posStart2 - pos) + segOffset), segLenRead);
		    					}
		    					catch(Exception e)
		    					{
		    	        			WMSLoggerFactory.getLogger(null).error(Base64.getChars(711 / 198, "")+mediaCacheItem.getMediaName()+""+filePtr+""+buffer+Base64.getChars(13 * 39, ""), e);
		    					}
			    				
			    				if (readCount > 0)
			    				{
			    					segOffset += readCount;
			    					segLenRead -= readCount;
			    					
			    					if (segLenRead > 0)
			    					{
			    						continue;
			    					}
			    				}
			    	        	
			    				if (isClose)
			    					closeFile();
			    				
				    			break;
		    				}
		    			}
		    		}
		    		readLen += segOffset;
		    		// A short cache read still adds its bytes to readLen, but it leaves haveData
		    		// false, so the block loop stops here.
		    		if (segOffset == segLen2)
		    			haveData = true;
		        }
		        else
		        {
		        	// This reader registered the pending write, so it fetches the whole block
		        	// (blockSize2 from posStart) instead of just the requested slice, letting the
		        	// full block be cached.
		        	if (writeBlockPtr != null)
		        	{
		        		boolean cachePostErr = true;
		        		
		        		try
		        		{
				        	readsCount.incMissNotInCache(segLen2);
			        		cacheReadsCount.incMissNotInCache(segLen2);
			        		
			        		cacheReadsCount.incReadSource(blockSize2);
			        		readsCount.incReadSource(blockSize2);
		        		}
		        		catch(Exception e)
		        		{
			        		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -61 - 4), e);
		        		}
		        		
		        		MediaCacheReadResult sourceReadResult = null;
		        		boolean readSource = false;
		        		try
		        		{
		        			sourceReadResult = mediaCacheItem.read(new MediaCacheReadContext(this), posStart, (int)blockSize2);
		        			// Only a full-block read counts as success; a shorter one is treated
		        			// as a failure.
		        			readSource = sourceReadResult.len == blockSize2;
		        		}
		        		catch(Exception e)
		                {
		        			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 25 * 11), e);
		                }
		        		
		        		if (readSource)
		        		{
		        			// return source
		        			try
		        			{
		        				System.arraycopy(sourceReadResult.buffer, (int)(sourceReadResult.offset + (posStart2 - posStart)), buffer, (int)(offset + (posStart2 - pos)), (int)segLen2);
					    		readLen += (int)segLen2;
					    		haveData = true;
		        			}
		        			catch(Exception e)
		        			{
				        		WMSLoggerFactory.getLogger(null).error(Base64.getChars(50 - -30, ""), e);
		        			}

		        		}
		        				        		
                        try
                        {
		                	// The result is published under the block's monitor even on failure,
		                	// so waiting readers see 2 and stop instead of polling forever.
		                	synchronized(writeBlockPtr)
		                	{
		                		if (readSource)
		                		{
		                			writeBlockPtr.buffer = sourceReadResult.buffer;
		                			writeBlockPtr.bufferOffset = sourceReadResult.offset;
		                			writeBlockPtr.readResult = 1;
		                   		}
			        			else
			                	{
			                		writeBlockPtr.readResult = 2;
		                   		}
		                			
		                		writeBlockPtr.notifyAll();
		                	}
                        }
                        catch(Exception e)
                        {
                    		WMSLoggerFactory.getLogger(null).error(Base64.getChars(716 / 143, ""), e);
                        }		        		

                        if (readSource)
                        {
	                        try
	                        {
		               			// On a successful submit, the release of the reservation below is
		               			// skipped.
		               			mediaCache.submitWrite(mediaCacheItem, writeBlockPtr);
		               			cachePostErr = false;
	                        }
	                        catch(Exception e)
	                        {
	                    		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -51 - 44), e);
	                        }  
                        }
	                        
                        // release the pending write if it was not submitted
                        if (cachePostErr)
                        {
                        	try
                        	{
	                			// Undoes the reservation, pending entry and count made at
	                			// registration, so a failed block neither holds tracker budget nor
	                			// stays marked pending.
	                			MediaCachePendingRequestTracker requestTracker = writeBlockPtr.getPendingRequestTracker();
	                			if (requestTracker != null)
	                				requestTracker.decPendingRequestSize(writeBlockPtr.getBufferLen());
	                			
	                			WMSReadWriteLock syncLock2 = mediaCacheItem.getSyncLock();
	                			syncLock2.writeLock().lock();
	                			
	                			try
	                			{
		                			mediaCacheItem.decPendingWriteCount();
		           					mediaCacheItem.removePendingWrites(blockId + idx);
	                			}
	                			catch(Exception e)
	                			{
	                        		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 49 * 43), e);		                				
	                			}
	                			finally
	                			{
	                    			syncLock2.writeLock().unlock();
	                			}
                        	}
                        	catch(Exception e)
                        	{
                    			WMSLoggerFactory.getLogger(null).error(Base64.getChars(-32 - 33, ""), e);
                        	}
                        }
		        	}
		        	else
		        	{
		        		// read source
		        		long bytesRead = 0;
			        	// Only the requested slice is read here, directly into the caller's buffer
			        	// starting at posStart2.
			        	readsCount.incMissWriteFull(segLen2);
		        		cacheReadsCount.incMissWriteFull(segLen2);
		        		cacheReadsCount.incReadSource(segLen2);
		        		readsCount.incReadSource(segLen2);
		                
	                	bytesRead = mediaCacheItem.read(new MediaCacheReadContext(this), posStart2, buffer, offset + (int)(posStart2 - pos), (int)segLen2);
	                	readLen += (int)bytesRead;
			    		if (bytesRead == segLen2)
			    			haveData = true;
		        	}
		        }
		        
		        // Stops at the first incomplete block, so only contiguous data from pos is
		        // returned.
		        if (!haveData)
		        	break;
        	} // end for
        	
            if (mediaCacheSource.isReadAhead())
            {
            	long newpos = pos + readLen;
            	// Read-ahead fires at most once per block: only when the new position's block
            	// differs from the last trigger and the item reports the threshold crossed.
            	long rablockid = mediaCacheItem.posToBlock(newpos);
            
            	if (rablockid != lastReadAheadBlockId)
            	{
            		int readAheadThreshold = mediaCacheSource.getReadAheadThreshold();
            		
            		if (mediaCacheItem.isReadAheadTrigger(newpos, readAheadThreshold))
            		{
            			lastReadAheadBlockId = rablockid;
            			mediaCacheItem.tiggerReadAhead(newpos);
            		}
            	}
            }
        	
        }
        else
        {
        	// With no cache file, the whole clamped request is counted as a full miss and read
        	// from the source.
        	cacheReadsCount.incMissStoreFull(segLen);
    		cacheReadsCount.incReadSource(segLen);
    		readsCount.incMissStoreFull(segLen);
    		readsCount.incReadSource(segLen);
    		
        	readLen += mediaCacheItem.read(new MediaCacheReadContext(this), pos, buffer, offset, segLen);
        }

		// pos advances by what was actually returned, even on a short read.
		pos += readLen;
		
		if (readLen != len)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 59 - -49)+readLen + "" + len);

    	return readLen;
    }

}
