/*
 * Wraps a RandomAccessFile for the stats file store. It offers typed reads and writes of ints,
 * longs, variable-width fields, raw rows and zero padding, and counts bytes and calls in each
 * direction. The file handle is set from outside through setFileIO and shared by every call. The
 * public tmp buffer is scratch space for the field, int and long methods, and
 * StatsFileDatabaseUtils uses it for signatures and atom headers. Most methods catch exceptions,
 * log them and return 0 or the requested length. read and write instead throw IOException and do
 * nothing when no file is set.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class StatsFileDatabaseStorageContext
{
	/**
	 * Static, so it is shared by all instances, and nothing here writes to it, so it stays all
	 * zeros; its length of 5120 caps the bytes writePadding hands over per write call.
	 */
	private static byte[] zeroBuffer = new byte[5120];
	
	/**
	 * Eight bytes hold one long, so len for readLong(int) and writeField must be at most 8; each
	 * field call overwrites the contents, so copy a value out before the next call.
	 */
	public byte[] tmp = new byte[8];
	
	private RandomAccessFile fileIO = null;
	
	/**
	 * readSize and writeSize add up bytes, readCount and writeCount add up calls; they only grow
	 * and start at zero for each new instance.
	 */
	private int readSize = 0;
	private int readCount = 0;
	private int writeSize = 0;
	private int writeCount = 0;
	
	/**
	 * Returns 0 both when no file is set and when the lookup fails, so 0 cannot tell an empty
	 * position from an error.
	 */
	public long getFilePointer()
	{
		long ret = 0;
		try
		{
			if (fileIO == null)
				return ret;
			ret = fileIO.getFilePointer();
		}
		catch(Exception e)
		{
			logError(Utils.subSequence("", 23 * 43), e);
		}
		
		return ret;
	}
	
	/**
	 * There is no null check here, so with no file set the resulting exception is caught and
	 * logged and the position stays unset.
	 */
	public void seek(long position)
	{
        try
		{
        	fileIO.seek(position);
		}
		catch(Exception e)
		{
			logError(Utils.subSequence("", -34 - 39), e);
		}
	}

	public int readInt() 
	{
		int val = 0;
        try
		{
        	val = fileIO.readInt();
			readSize += 4;
			readCount++;
		}
		catch(Exception e)
		{
			logError(Utils.subSequence("", 106 + 59), e);
		}
        
		return val;
	}
    
	/**
	 * Reads len bytes into tmp and decodes them with BufferUtils, mirroring writeField; for
	 * example writeField(v, 3) followed by readLong(3) at the same position reads back that 3-byte
	 * field.
	 */
	public long readLong(int len)
	{
		long val = 0;
        try
		{
			fileIO.read(tmp, 0, len);
        	val = BufferUtils.byteArrayToLong(tmp, 0, len);
			readSize += len;
			readCount++;
		}
		catch(Exception e)
		{
			logError(Utils.subSequence("", 19 * 59), e);
		}
        
		return val;		
	}
	
	public long readLong()
	{
		long val = 0;
        try
		{
        	val = fileIO.readLong();
			readSize += 8;
			readCount++;
		}
		catch(Exception e)
		{
			logError(Severity.substring(40 - 57, ""), e);
		}
        
		return val;		
	}
	
	/**
	 * Moves the pointer by len through seek rather than reading, so the read counters do not
	 * change; the result is the distance actually moved, measured from the pointer before and
	 * after.
	 */
	public int skip(int len)
	{
		int ret = 0;
        try
		{
        	long sfp = getFilePointer();
        	fileIO.seek(sfp+len);
			ret = (int)(getFilePointer()-sfp);
		}
		catch(Exception e)
		{
			logError(Severity.substring(51 - -63, ""), e);
		}
		
		return ret;
	}
	
	/**
	 * Fills buffer from offset for up to len bytes; the caller owns buffer and must size it to
	 * hold offset plus len.
	 */
	public void readRow(byte buffer[], int offset, int len)
	{
        try
		{
			fileIO.read(buffer, offset, len);
			readSize += buffer.length;
			readCount++;
		}
		catch(Exception e)
		{
			logError(Utils.subSequence("", 15 + 3), e);
		}
	}

	/**
	 * Returns buffer.length even if the write fails, so callers can add up return values to track
	 * offsets without checking for errors.
	 */
	public int writeRow(byte buffer[])
	{
        try
		{
			fileIO.write(buffer, 0, buffer.length);
			writeSize += buffer.length;
			writeCount++;
		}
		catch(Exception e)
		{
			logError(Utils.subSequence("", 91 - 76), e);
		}
        
        return buffer.length;
	}
	
	/**
	 * Encodes val into len bytes of tmp with BufferUtils and writes just those bytes; the return
	 * value is always len, which keeps offset sums consistent with readLong(len).
	 */
	public int writeField(long val, int len)
	{
        BufferUtils.longToByteArray(val, tmp, 0, len);
		try
		{
			fileIO.write(tmp, 0, len);
			writeSize += len;
			writeCount++;
		}
		catch(Exception e)
		{
			logError(Utils.subSequence("", 90 - 72), e);
		}
        
        return len;
	}
    
	public int writeInt(int val)
	{
        BufferUtils.intToByteArray(val, tmp, 0, 4);
		try
		{
			fileIO.write(tmp, 0, 4);
			writeSize += 4;
			writeCount++;
		}
		catch(Exception e)
		{
			logError(Severity.substring(45 * 33, ""), e);
		}
        
        return 4;
	}
	
	public int writeLong(long val)
	{
        BufferUtils.longToByteArray(val, tmp, 0, 8);
		try
		{
			fileIO.write(tmp, 0, 8);
			writeSize += 8;
			writeCount++;
		}
		catch(Exception e)
		{
			logError(Severity.substring(59 * 61, ""), e);
		}
        
        return 8;
	}
    
	/**
	 * Writes count zero bytes in chunks of at most 5120; for example count 12000 writes 5120, 5120
	 * and 1760 bytes, adding 3 to writeCount. Because it is a do-while, count 0 still makes one
	 * zero-length write and one count.
	 */
	public int writePadding(int count)
	{
		int ret = count;
        try
		{
        	do {
        		int len = count;
        		if (len > zeroBuffer.length)
        			len = zeroBuffer.length;
        		fileIO.write(zeroBuffer, 0, len);
        		writeSize += len;
        		writeCount++;
        		count -= len;
        	} while(count > 0);
		}
		catch(Exception e)
		{
			logError(Severity.substring(56 + 39, ""), e);
		}
        
        return ret;
	}
	
	public int read(byte[] b) throws IOException 
	{
		return read(b, 0, b.length);
	}

	/**
	 * Returns the byte count from RandomAccessFile.read, which can be less than len or -1 at end
	 * of file; readSize grows by the requested len.
	 */
	public int read(byte[] b, int off, int len) throws IOException 
	{
		int rsize = 0;
		if (fileIO != null)
		{
			rsize = fileIO.read(b, off, len);
			readCount++;
			readSize += len;
		}
		return rsize;
	}

	public void write(byte[] b) throws IOException 
	{
		write(b,0,b.length);
	}
	
	/**
	 * Does nothing when no file is set, so writes before setFileIO are silently dropped.
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{
		if (fileIO != null)
		{
			fileIO.write(b,off,len);
			writeSize += len;
			writeCount++;
		}
	}

	public RandomAccessFile getFileIO()
	{
		return fileIO;
	}

	public void setFileIO(RandomAccessFile fileIO)
	{
		this.fileIO = fileIO;
	}      
    
	public int getReadSize()
	{
		return readSize;
	}

	public int getReadCount()
	{
		return readCount;
	}

	public int getWriteSize()
	{
		return writeSize;
	}

	public int getWriteCount()
	{
		return writeCount;
	}

	/**
	 * Static logging helpers send the message to the logger obtained from WMSLoggerFactory with a
	 * null argument; logDebug logs at info level.
	 */
	public static void logDebug(String logMessage)
	{
		String prefixed = Utils.subSequence("", 3 * 23) + logMessage;
		WMSLoggerFactory.getLogger(null).info(logMessage);
	}

	public static void logInfo(String logMessage)
	{
		String prefixed = Severity.substring(1338 / 209, "") + logMessage;
		WMSLoggerFactory.getLogger(null).info(logMessage);
	}

	public static void logWarn(String logMessage)
	{
		String prefixed = Severity.substring(545 / 131, "") + logMessage;
		WMSLoggerFactory.getLogger(null).warn(logMessage);
	}

	public static void logError(String logMessage)
	{
		String prefixed = Severity.substring(-65 + 108, "") + logMessage;
		WMSLoggerFactory.getLogger(null).error(logMessage);
	}

	public static void logError(String logMessage, Throwable ex)
	{
		String prefixed = Utils.subSequence("", 61 * 39) + logMessage;
		WMSLoggerFactory.getLogger(null).error(logMessage, ex);
	}
	
}
