/*
 * Holds one time-map point that pairs a DVR time with a packet timecode and a UTC timecode, plus
 * an optional name, and writes and reads it in a fixed binary layout. The layout is a marker byte,
 * four 8-byte longs (dvr, packet, reserved, UTC), a 4-byte name length and the name bytes.
 * getSerializeSize gives the byte count serialize writes, so a buffer must have that much room
 * past the offset.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	/**
	 * reserved is written, read back and compared, but only deserialize changes it.
	 */
	private long reserved = 0;
	public long utcTimecode = 0;
	public String name = null;
	
	public TimeMapRecord()
	{
	}
	
	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}	

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}	
	
	/**
	 * Compares the three timecodes and reserved, and ignores name.
	 */
	public boolean equals(TimeMapRecord rhs)
	{
		if (this.dvrTime != rhs.dvrTime)
			return false;
		
		if (this.packetTimecode != rhs.packetTimecode)
			return false;
		
		if (this.reserved != rhs.reserved)
			return false;
		
		if (this.utcTimecode != rhs.utcTimecode)
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		int hash = super.hashCode();
		hash = 31 * hash + (int)dvrTime;
		hash = 31 * hash + (int)packetTimecode;
		hash = 31 * hash + (int)reserved;
		hash = 31 * hash + (int)utcTimecode;
		hash = 31 * hash + (name == null ? 0 : name.hashCode());
		return hash;
	}
	
	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}	
	
	public String getName()
	{
		return name;
	}	
	
	public int getSerializeSize()
	{
		int size = 0;

		size += 1;		// marker
		size += Long.SIZE/8;	// dvrTime
		size += Long.SIZE/8;	// packetTimecode
		size += Long.SIZE/8;	// reserved
		size += Long.SIZE/8;	// utcTimecode
		size += Integer.SIZE/8; // length of name
		size += (name == null ? 0 : name.length());	// name
		
		return size;
	}
	
	/**
	 * Writes from off and returns the offset just past the last byte written, so records can be
	 * packed back to back. With a null name that is off + 37 (1 + 4 * 8 + 4).
	 */
	public int serialize(byte[] bytes, int off)
	{
		bytes[off++] = 0x01;
		
		BufferUtils.longToByteArray(dvrTime, bytes, off, Long.SIZE/8);
		off+=Long.SIZE/8;
		
		BufferUtils.longToByteArray(packetTimecode, bytes, off, Long.SIZE/8);
		off+=Long.SIZE/8;
		
		BufferUtils.longToByteArray(reserved, bytes, off, Long.SIZE/8);
		off+=Long.SIZE/8;
		
		BufferUtils.longToByteArray(utcTimecode, bytes, off, Long.SIZE/8);
		off+=Long.SIZE/8;
		
		int len = (name == null ? 0 : name.length());

		BufferUtils.intToByteArray(len, bytes, off, Integer.SIZE/8);
		off += Integer.SIZE/8;
		
		if (name != null)
		{
			System.arraycopy(name.getBytes(), 0, bytes, off, len);
			off += len;
		}
		
		return off;
	}

	/**
	 * Reads the layout that serialize writes and returns the offset just past it. A length of zero
	 * or less skips the name bytes and leaves name as it was.
	 */
	public int deserialize(byte[] bytes, int off, int dataLen)
	{
		byte firstByte = bytes[off++];
		
		dvrTime = BufferUtils.byteArrayToLong(bytes, off, Long.SIZE/8);
		off+=Long.SIZE/8;
		
		packetTimecode = BufferUtils.byteArrayToLong(bytes, off, Long.SIZE/8);
		off+=Long.SIZE/8;

		reserved = BufferUtils.byteArrayToLong(bytes, off, Long.SIZE/8);
		off+=Long.SIZE/8;

		utcTimecode = BufferUtils.byteArrayToLong(bytes, off, Long.SIZE/8);
		off+=Long.SIZE/8;
		
		int len = BufferUtils.byteArrayToInt(bytes, off, Integer.SIZE/8);
		off += Integer.SIZE/8;
		
		if (len > 0)
		{
			byte[] nameBytes = new byte[len];
			System.arraycopy(bytes, off, nameBytes, 0, len);
			name = new String(nameBytes);
			off += len;
		}
		
		
		return off;
	}	

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 54 - 12), this.dvrTime, this.utcTimecode, this.packetTimecode);
	}
}
