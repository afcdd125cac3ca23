/*
 * Puts chunked, double-buffered read-ahead in front of another reader. Reads, and writes to an
 * output stream, are served from an in-memory buffer covering chunkStart up to
 * chunkStart+chunkLength. When the position leaves that range, fillChunk loads the chunk that
 * contains it. Loads run on the virtual host's IOScheduler as an IORequest that calls
 * executeIORequest, which fills pendingChunk and publishes it as readyChunk. The filled array is
 * then swapped with the consumer buffer. After each access, scheduleReadAhead starts loading the
 * neighbouring chunk in the current direction. The request object serves as the monitor for all
 * coordination, and open must be called before reading.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
	public final static int DEFAULT_BUFFERSIZE = 64*1024;
	public final static int DEFAULT_READAHEADTRIGGER = 32*1024;
	public final static int BUFFERPADDING = 0;
	
	/**
	 * Logical file pointer set by seek and advanced by read and write; it is separate from the
	 * wrapped reader's own position.
	 */
	private long position = 0;
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	/**
	 * 1 means forward read-ahead; any other value makes scheduleReadAhead look backward.
	 */
	private int direction = 1;
	private IRandomAccessReader reader = null;
	private IMediaStream stream = null;
	/**
	 * Captured once at construction, so growth of the file afterwards is not seen.
	 */
	private long fileSize = 0;
	private IORequest request = null;
	private FileChunk primaryChunk = null;
	/**
	 * The array currently being consumed, described by chunkStart and chunkLength; a chunkStart of
	 * -1 means no chunk has been installed yet.
	 */
	private byte[] buffer = null;
	private int chunkLength = 0;
	private long chunkStart = -1;
	/**
	 * Set once a read-ahead has been considered for the current chunk and cleared by fillChunk or
	 * a direction change, so each chunk triggers at most one read-ahead.
	 */
	private boolean needsReadAhead = false;
	/**
	 * pendingChunk is what the next I/O run fills; readyChunk is published by executeIORequest
	 * when bytes were read and is consumed and cleared by fillChunk.
	 */
	private FileChunk pendingChunk = null;
	private FileChunk readyChunk = null;
	private IOScheduler scheduler = null;
	private boolean open = false;
	
	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
	{
		this.reader = reader;
		this.stream = stream;
		fileSize = reader.length();
		request = new IORequest(this);
		if (stream != null)
			scheduler = stream.getStreams().getVHost().getIOScheduler();
		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;
		
		// primaryChunk and buffer are two arrays of the same size, so one can be filled in the
		// background while the other is read.
		primaryChunk = new FileChunk(0, this.bufferSize);
		primaryChunk.allocate();
		
		buffer = new byte[this.bufferSize];
	}
	
	// IRandomAccessReader
	public void open()
		throws IOException
	{
		open = true;
		// Waits out any earlier request, then starts loading the chunk at offset 0 so the first
		// read will probably find it ready.
		waitForIO(-1);
		primaryChunk.setPos(0);
		pendingChunk = primaryChunk;
		executeRequest();
	}
	
	/**
	 * Outside state 2 the wrapper is marked closed at once, and a queued request will then see
	 * open as false and read nothing. In state 2 it waits for the request before clearing the
	 * flag.
	 */
	public void close()
	{
		boolean state = false;
		synchronized(request)
		{
			if (request.getState() != 2)
			{
				open = false;
				state = true;
			}
		}
		
		if (!state)
		{
			waitForIO(-1);
			synchronized(request)
			{
				open = false;
			}
		}
	}
	
	// IIOTarget
	public void executeIORequest()
	{
		// Runs on a pool thread, or inline when there is no scheduler; a closed wrapper or a
		// missing reader makes it a no-op.
		if (!open)
			return;

		IRandomAccessReader localReader = reader;
		if (localReader == null)
			return;
		
		FileChunk localFileChunk = pendingChunk;
		if (localFileChunk != null)
		{
			int readLength = 0;
			byte[] readBuffer = localFileChunk.getBuffer();
			if (readBuffer != null)
			{
				int bufferLength = readBuffer.length;
				try
				{
					localReader.seek(localFileChunk.getPos());
					// Reads up to the whole array at the chunk's position; near the end of the
					// file fewer bytes come back, and the chunk length records that.
					readLength = localReader.read(readBuffer, 0, bufferLength);
					localFileChunk.setLength(readLength);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.getChars(11 + 21, ""), e);
				}
			}
			
			// A failed read, or one that returned no bytes, leaves readyChunk unset, and fillChunk
			// then reports failure.
			if (readLength > 0)
				readyChunk = localFileChunk;
		}
	}
	
	// without a stream there is no vhost I/O scheduler: the read then runs on the caller's thread
	private final void executeRequest()
	{
		if (scheduler != null)
			scheduler.execute(request);
		else
			request.run();
	}
	
	/**
	 * With pos >= 0, a request still in state 1 is redirected to pos, and the true result tells
	 * the caller that no new request is needed. Otherwise it waits once on the request monitor if
	 * the state is not 0, bumping the client's waiting-for-I/O counter around the wait, and
	 * returns false.
	 */
	private final boolean waitForIO(long pos)
	{
		if (pos >= 0)
		{
			synchronized(request)
			{
				// a request that has not started yet can simply be redirected to the new position
				if (request.getState() == 1 && pendingChunk != null)
				{
					pendingChunk.setPos(pos);
					return true;
				}
			}
		}
		
		try
		{
			synchronized(request)
			{
				if (request.getState() != 0)
				{
					Client client = null;
					IMediaStream localStream = stream;
					if (localStream != null)
						client = (Client)localStream.getClient();
					
					if (client != null)
					{
						client.touch();
						client.incWaitingForIOCount();
					}
					
					try
					{
						request.wait();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.getChars(92 + 48, ""), e);
					}
					
					if (client != null)
					{
						client.touch();
						client.decWaitingForIOCount();
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.endsWith("", 25 + 25), e);
		}
		return false;
	}
	
	/**
	 * The loop runs at most twice. First it takes readyChunk if that chunk covers pos, discarding
	 * it otherwise. If not, it schedules a load and waits for it, and a second miss is logged and
	 * returns false.
	 */
	private final boolean fillChunk(long pos, int len)
	{
		boolean pendingLoad = false;
		FileChunk curFileChunk;
		while(true)
		{
			waitForIO(-1);
			
			curFileChunk = readyChunk;
			
			if (curFileChunk != null)
			{
				long curChunkStart = curFileChunk.getPos();
				long curChunkLength = curFileChunk.getLength();
				if (pos < curChunkStart || pos >= curChunkStart+curChunkLength)
					curFileChunk = null;
				
				readyChunk = null;
			}

			if (curFileChunk != null)
				break;
			
			if (pendingLoad)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.getChars(24 + 99, "")+reader.getMediaName()+JSON.endsWith("", 41 * 23)+pos+""+len);
 		
				return false;
			}
		
			// pick the next chunk position: the adjacent chunk, or the requested position if it is further away
			long nextChunkStart = pos;
			// Example with bufferSize 65536: from chunkStart 0, pos 70000 gives 65536 (the
			// adjacent chunk), while pos 200000 gives 200000. From chunkStart 131072, pos 100000
			// gives 65536, while pos 10000 gives 10000.
			if (pos < chunkStart) 
			{
				nextChunkStart = chunkStart - bufferSize;
				if (pos < nextChunkStart)
					nextChunkStart = pos;
			}
			else
			{
				nextChunkStart = chunkStart + bufferSize;
				if (pos >= nextChunkStart+bufferSize)
					nextChunkStart = pos;
			}
			if (nextChunkStart < 0)
				nextChunkStart = 0;
			
			// Slides the chunk back so it ends at the end of the file; for example, fileSize
			// 100000 with a start of 90000 becomes 34464.
			if (nextChunkStart + bufferSize > fileSize)
				nextChunkStart = fileSize - bufferSize;
			
			primaryChunk.setPos(nextChunkStart);
			pendingChunk = primaryChunk;
			
			executeRequest();
			
			pendingLoad = true;
		}

		chunkLength = curFileChunk.getLength();
		chunkStart = curFileChunk.getPos();
		
		// Swapping arrays instead of copying gives the loaded bytes to the consumer and hands the
		// old array to primaryChunk for the next load.
		byte[] tmp = buffer;
		buffer = curFileChunk.getBuffer();
		curFileChunk.setBuffer(tmp);
		
		// A newly installed chunk may trigger its own read-ahead.
		needsReadAhead = false;
		
		return true;
	}
	
	public long getFilePointer()
	{
		return position;
	}

	/**
	 * Example: chunkStart 0, trigger 32768, bufferSize 65536 and forward direction; a position of
	 * 40000 starts loading at 65536. Backward, a position below chunkStart+trigger loads the chunk
	 * that ends at chunkStart. The start is clamped into 0..fileSize-bufferSize, with 0 winning
	 * for files smaller than one chunk.
	 */
	private final void scheduleReadAhead(long pos)
	{
		long chunkStartPos = -1;
		if (direction == 1)
		{
			if (pos > chunkStart + readAheadTrigger)
				chunkStartPos = chunkStart + bufferSize - BUFFERPADDING;
		}
		else
		{
			if (pos < chunkStart + readAheadTrigger)
				chunkStartPos = chunkStart - bufferSize + BUFFERPADDING;
		}

		if (chunkStartPos != -1)
		{
			if (chunkStartPos < 0)
				chunkStartPos = 0;
			if (chunkStartPos + bufferSize > fileSize)
				chunkStartPos = fileSize - bufferSize;
			if (chunkStartPos < 0)
				chunkStartPos = 0;
			// When the start equals the current chunk, as at the end of the file, nothing is
			// loaded, but the flag is still set so no retry happens for this chunk.
			if (chunkStartPos != chunkStart && !waitForIO(chunkStartPos))
			{
				primaryChunk.setPos(chunkStartPos);
				pendingChunk = primaryChunk;
				executeRequest();
			}
			needsReadAhead = true;
		}
	}
	
	public int getDirecton()
	{
		return direction;
	}

	/**
	 * A change of direction clears the flag, so read-ahead is rescheduled at once in the new
	 * direction.
	 */
	public void setDirecton(int direction)
	{
		boolean isChanged = this.direction != direction;
		this.direction = direction;
		
		if (isChanged)
			needsReadAhead = false;
		
		if (!needsReadAhead)
		{
			scheduleReadAhead(position);
		}
	}

	/**
	 * Only moves the logical position; any load happens lazily on the next read or write.
	 */
	public void seek(long pos)
	{
		position = pos;
	}

	// IRandomAccessWriter
    public int write(IFasterByteArrayOutputStream out, int off, int len, int callId, int playId)
    {
    	// Copies file bytes from the current chunk into out and returns the sum of what out.write
    	// reports. It returns -1 at or past the end of the file, when no reader is set, or when
    	// nothing could be delivered.
    	if (reader != null && fileSize > 0 && position < fileSize)
    	{
	    	if (len == 0)
	    		return 0;
	    	
	    	if (position + len > fileSize)
	    		len = (int)(fileSize - position);
	
	    	// Before the first chunk is installed, this waits for the initial load started by
	    	// open.
	    	if (chunkStart < 0)
	    		waitForIO(-1);
	    	
	    	int total = 0;
	        while(true)
	        {
	        	// Fast path: the whole range lies inside the current chunk.
	        	if (chunkStart >= 0 && position >= chunkStart && position+len <= chunkStart + chunkLength)
	        	{
	        		int rewritten = out.write(buffer, (int)(position-chunkStart), len, off, callId, playId);
	        		position += len;
	        		off += len;
	        		total += rewritten;
	        		break;
	        	}
	        	else if (position >= chunkStart && position+1 <= chunkStart + chunkLength)
	        	{
	        		int localLen = chunkLength - (int)(position - chunkStart);
	        		
	        		int rewritten = out.write(buffer, (int)(position-chunkStart), localLen, off, callId, playId);
	        		position += localLen;
	        		len -= localLen;
	        		off += localLen;
	        		total += rewritten;
	        	}
	        	else 
	        	{
		        	// Loads the chunk holding position; on failure the bytes delivered so far are
		        	// returned, or -1 if there were none.
		        	if (!fillChunk(position, len))
		        	{
			        	if (total == 0)
			        		total = -1;
			        		
			        	break;
		        	}
	        	}
	        }
    		
    	    if (!needsReadAhead)
    	    {
        		scheduleReadAhead(position);
    	    }
    	    
    		return total;
    	}
   		return -1;
    }
	
	// IRandomAccessReader
	public int read(byte[] buf, int off, int len)
	{
		// Same chunk walk as write, copying into buf instead. Example: fileSize 1000, position 990
		// and len 50 clip len to 10, so at most 10 bytes are returned.
		if (reader != null && fileSize > 0 && position < fileSize)
    	{
	    	if (len == 0)
	    		return 0;
	    	
	    	if (position + len > fileSize)
	    		len = (int)(fileSize - position);
	    	
			int readLen = len;
			int total = 0;

			if (chunkStart < 0)
				waitForIO(-1);
			
	        while(true)
	        {
	        	if (chunkStart >= 0 && position >= chunkStart && position+len <= chunkStart + chunkLength)
	        	{
	        		System.arraycopy(buffer, (int)(position-chunkStart), buf, off, len);

	        		position += len;
	        		off += len;
	        		total += len;
	        		
	        		break;
	        	}
	        	else if (position >= chunkStart && position+1 <= chunkStart + chunkLength)
	        	{
	        		int localLen = chunkLength - (int)(position - chunkStart);

					System.arraycopy(buffer, (int)(position-chunkStart), buf, off, localLen);
	        		
	        		position += localLen;
	        		len -= localLen;
	        		off += localLen;
	        		total += localLen;
	        	}
	        	else 
	        	{
		        	if (!fillChunk(position, len))
		        	{
			        	if (total == 0)
			        		total = -1;
		        		
			        	break;
		        	}
	        	}
	        }
	        
	        // Read-ahead is judged from the position after the copy.
	        if (!needsReadAhead)
	        {
	        	scheduleReadAhead(position);
	        }
	        
			return total;
    	}
   		return -1;
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getPath()
	{
		return reader.getPath();
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public long length()
	{
		return reader.length();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	/**
	 * Intentionally empty: the wrapper gets its reader, stream and sizes through the constructor.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, String mediaType, String mediaName, String mediaPath)
	{
	}

}
