/*
 * Gathers samples into three groups (type 8, type 9, and every other type), each indexed by sample
 * number. When run, it merges them into file-offset order, reads each run of adjacent bytes with
 * one seek and read into a single shared buffer, and points every packet at its slice. Callers add
 * packets and set the file stream and trigger before run executes, which may be on another thread.
 * waitForComplete blocks until run has finished. getReadAheadPacket then finds a packet by type
 * and sample, optionally converting other-type payloads through a handler. clear resets state for
 * reuse but keeps the buffer and arrays.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Packet arrays start with this many slots and grow by this many whenever a sample index
	 * reaches past the end.
	 */
	public final static int BLOCKSIZE = 100; 
	
	/**
	 * Each group stores a packet at slot sample minus base, where base is the first sample added
	 * since the last clear, and count is the number added.
	 */
	H264ReadAheadPacket[] eightPackets = null;
	long eightBase = 0;
	int eightCount = 0; 

	H264ReadAheadPacket[] ninePackets = null;
	long nineBase = 0;
	int nineCount = 0;

	H264ReadAheadPacket[] otherPackets = null;
	long otherBase = 0;
	int otherCount = 0;
	
	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	/**
	 * Offset within the shared buffer: packets placed at or beyond it are flagged isAfterTrigger.
	 */
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	public void clear()
	{
		eightBase = 0;
		eightCount = 0;
		nineBase = 0;
		nineCount = 0;
		otherBase = 0;
		otherCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
		
		// buffer and packet arrays are kept for reuse
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}
	
	/**
	 * Slot is sample minus the group's base, so with base 500 a sample of 503 lands in slot 3.
	 * Lookups and run treat slots 0 to count-1 as filled, which holds only when each sample is
	 * added once and in consecutive order.
	 */
	public void addPacket(int type, long sample, long foffset, long size, long desc)
	{
		H264ReadAheadPacket p = new H264ReadAheadPacket(type, sample, foffset, size, desc);
		
		if (type == 8)
		{
			if (eightPackets == null)
				eightPackets = new H264ReadAheadPacket[BLOCKSIZE];
			// The base resets only when the count is zero, that is, on the first add or after
			// clear.
			if (eightCount == 0)
				eightBase = sample;
						
			int i = (int)(sample-eightBase);
			if (i >= eightPackets.length)
			{
				H264ReadAheadPacket nP[] = new H264ReadAheadPacket[eightPackets.length + BLOCKSIZE];
				System.arraycopy(eightPackets, 0, nP, 0, eightPackets.length);
				eightPackets = nP;
			}

			eightPackets[i] = p;
			eightCount++;
		}
		else if (type == 9)
		{
			if (ninePackets == null)
				ninePackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (nineCount == 0)
				nineBase = sample;
						
			int i = (int)(sample-nineBase);
			if (i >= ninePackets.length)
			{
				H264ReadAheadPacket nP[] = new H264ReadAheadPacket[ninePackets.length + BLOCKSIZE];
				System.arraycopy(ninePackets, 0, nP, 0, ninePackets.length);
				ninePackets = nP;
			}

			ninePackets[i] = p;
			nineCount++;
		}
		else
		{
			if (otherPackets == null)
				otherPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (otherCount == 0)
				otherBase = sample;
						
			int i = (int)(sample-otherBase);
			if (i >= otherPackets.length)
			{
				H264ReadAheadPacket nP[] = new H264ReadAheadPacket[otherPackets.length + BLOCKSIZE];
				System.arraycopy(otherPackets, 0, nP, 0, otherPackets.length);
				otherPackets = nP;
			}

			otherPackets[i] = p;
			otherCount++;
		}
	}
	
	public void setReadAheadTrigger(long triggerOffset)
	{
		readAheadTrigger = triggerOffset;
	}
	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Returns null for a sample outside the added range. For other types, when a handler is set
	 * and returns bytes, it returns a clone that carries those bytes at offset 0 with a matching
	 * size, so the stored packet keeps the raw slice.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long sample)
	{
		if (type == 8)
		{
			int i = (int)(sample-eightBase);
			if (i < 0 || i >= eightCount)
				return null;
			return eightPackets[i];
		}
		else if (type == 9)
		{
			int i = (int)(sample-nineBase);
			if (i < 0 || i >= nineCount)
				return null;
			return ninePackets[i];
		}
		else
		{
			int i = (int)(sample-otherBase);
			if (i < 0 || i >= otherCount)
				return null;
			
			H264ReadAheadPacket p = otherPackets[i];
			if (dataDataToAMFHandler != null)
			{
				byte[] buf = dataDataToAMFHandler.dataDataToAMF(sample, dataTrack, otherPackets[i].getBuffer(), otherPackets[i].getBufferOffet(), (int)otherPackets[i].getSize());
				if (buf != null)
				{
					p = p.clone();
					p.buffer = buf;
					p.boffset = 0;
					p.size = buf.length;
				}
			}
			return p;
		}
	}
	
	/**
	 * The unlocked check skips locking once the request is done. The second check under the lock
	 * keeps a caller from waiting after run has already notified. If the wait is interrupted, the
	 * error is logged and the method returns anyway.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		
		// wait for complete
		synchronized(this)
		{
			if (!complete)
			{
				try
				{
					wait();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(JSON.endsWith("", -19 - -16), e);
				}
				return;
			}
		}
	}
	
	@Override
	public void run()
	{
		synchronized(this)
		{
			// Three-way merge: each step takes the group head with the smallest file offset, and
			// ties go to type 8 first, then type 9. A used-up group reports Long.MAX_VALUE so it
			// is never picked while another group has packets left. The result is in file order
			// only if each group already is.
			H264ReadAheadPacket[] packets = new H264ReadAheadPacket[eightCount+nineCount+otherCount];

			//arrange by file offset
			int ei = 0;
			int ni = 0;
			int oi = 0;

			long buffsize = 0;
			long noffset,eoffset,ooffset;
			
			int i = 0;
			do
			{
				if (ni < nineCount)
					noffset = ninePackets[ni].foffset;
				else
					noffset = Long.MAX_VALUE;
				
				if (ei < eightCount)
					eoffset = eightPackets[ei].foffset;
				else
					eoffset = Long.MAX_VALUE;
				
				if (oi < otherCount)
					ooffset = otherPackets[oi].foffset;
				else
					ooffset = Long.MAX_VALUE;
				
				if (eoffset <= noffset && eoffset <= ooffset)
				{
					packets[i] = eightPackets[ei];
					ei++;
				}
				else if (noffset <= eoffset && noffset <= ooffset)
				{
					packets[i] = ninePackets[ni];
					ni++;
				}
				else
				{
					packets[i] = otherPackets[oi];
					oi++;
				}
				// The total counts every packet, including those with a negative offset that get
				// no bytes.
				buffsize += packets[i].size;
				i++;
			}
			while (i < packets.length);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
			// The buffer is reused across runs and replaced only when too small. The int cast
			// requires the total to fit in an int.
			if (buffer == null)
				buffer = new byte[(int)buffsize];

			if (buffer.length < buffsize)
				buffer = new byte[(int)buffsize];
			
			int bufferOffset = 0;
						
			// Tracks the current run of file-contiguous bytes: its file start, its length, and
			// where it goes in the buffer.
			class LastBlock
			{
				long startOffset = -1;
				long length = 0;
				int bufferPos = 0;
				int type = 0;
				long sample = -1;
				
				public String toString()
				{
					return String.format(Base64.getChars(7 - -19, ""), sample, type, length, startOffset, bufferPos);
				}
			}
			
			LastBlock lastBlock = null;
	
			for(i=0; i<packets.length; i++)
			{
				H264ReadAheadPacket callerPacket = packets[i];
								
				// Packets with a negative offset are skipped completely, so their buffer stays
				// null and their buffer offset stays at -1.
				if (callerPacket.foffset < 0)
					continue;

				if (lastBlock == null)
				{
					// no previous block started
					lastBlock = new LastBlock();
					lastBlock.startOffset = callerPacket.foffset;
					lastBlock.length = callerPacket.size;
					lastBlock.bufferPos = 0;
					lastBlock.type = callerPacket.type;
					lastBlock.sample = callerPacket.sample;
				}
				else
				{
					// do we extend the previous block?
					if (callerPacket.foffset == lastBlock.startOffset+lastBlock.length)
					{
						lastBlock.length += callerPacket.size;
					}
					else
					{
						try
						{
							// The seek and read are locked together on the stream, so another
							// thread holding the same lock cannot move the position between them.
							synchronized(fileStream)
							{
								// read previous block
								fileStream.seek(lastBlock.startOffset);
								fileStream.read(buffer, lastBlock.bufferPos, (int)lastBlock.length);
							}
						}
						catch (Exception e)
						{
							logger.error(Base64.getChars(58 - 48, ""), e);
						}
						
						lastBlock.startOffset = callerPacket.foffset;
						lastBlock.bufferPos += lastBlock.length;
						lastBlock.length = callerPacket.size;
					}
				}
				
				try
				{
					// bufferOffset advances by each placed packet's size. This matches the block
					// reads, because blocks are laid out back to back in the buffer in the same
					// order.
					callerPacket.boffset = bufferOffset;
					callerPacket.isAfterTrigger = (bufferOffset >= readAheadTrigger);
					callerPacket.buffer = buffer;
					bufferOffset += callerPacket.size;
				}
				catch(Exception e) { logger.error(JSON.endsWith("", 1586 / 244), e); }							
			}
			
			// Reads the block still open when the loop ends.
			if (lastBlock != null)
			{
				try
				{
					// read final block
					fileStream.seek(lastBlock.startOffset);
					fileStream.read(buffer, lastBlock.bufferPos, (int)lastBlock.length);
				}
				catch (Exception e)
				{
					logger.error(Base64.getChars(7 * 15, ""), e);
				}
			}
			
			// complete is set and notify called while still holding the lock, so a waiter that
			// checked complete under the lock cannot miss the wakeup. notify wakes a single
			// waiter.
			complete = true;
			
			try
			{
				notify();
			}
			catch(Exception e) { logger.error(JSON.endsWith("", 57 * 41), e); }
		}
	}
	
	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}	

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
}
