package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * Manifest entry for a range of DvrManifestEntry instances grouped by the DvrManifestEntry type.
 * @see com.lanteza.wms.dvr.DvrManifestEntry
 */
public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;
	private int type = -1;
	private IndexRange range = new IndexRange();
	
	/**
	 * Default empty constructor, used in case of deserialization
	 */
	DvrManifestEntryRange()
	{ }
	
	/**
	 * Constructor for the given DvrManifestEntry type with an empty range.
	 * @param type DvrManifestEntry type
	 */
	DvrManifestEntryRange(int type)
	{
		this (type, -1,-1);
	}
	
	/**
	 * Constructor to initialize range of available information
	 * @param type DvrManifestEntry type
	 * @param start start of the index
	 * @param end end of the index
	 */
	public DvrManifestEntryRange(int type, int start, int end)
	{
		this.type = type;
		
		if(end < start)
		{
			end = start;
		}
		
		this.range = new IndexRange(start,end);
	}
	
	/**
	 * Returns the get type of the entries in this range. Only valid for the type specified
	 * @return the get type of the entries in the container
	 */
	public int getType()
	{
		return this.type;
	}
	
	/**
	 * Returns container available range
	 * @return the index range
	 */
	public IndexRange getRange()
	{
		return this.range;
	}
	
	/**
	 * Setter for range
	 * @param range the index range
	 */
	public void setRange(IndexRange range)
	{
		this.range = range;
	}
	
	/**
	 * Get container range start index
	 * @return the start index
	 */
	public int getStartIndex()
	{
		return this.range.getStartIndex();
	}
	
	/**
	 * Get container range endIndex
	 * @return the end index
	 */
	public int getEndIndex()
	{
		return range.getEndIndex();
	}
	
	/**
	 * Checks wether the input number is in the specified range.
	 * @param number number to check in the container
	 * @return true is the number is in the specified range, false otherwise
	 */
	public boolean isInRange(int number)
	{
		return range.isInRange(number);
	}
	
	private final void serializeHeader(DataOutputStream dos)
	{
		try
		{
			//version
			dos.writeByte(1);
			//entry type
			dos.writeInt(this.type);
			//range start index
			dos.writeInt(this.range.getStartIndex());
			//range end index
			dos.writeInt(this.range.getEndIndex());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 793/182), ex);
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serializeHeader(dos);
		return baos.toByteArray();
	}

	public void deserialize(byte[] pBuffer)
	{
		deserializeHeader(ByteBuffer.wrap(pBuffer));
	}

	private final void deserializeHeader(ByteBuffer bb)
	{
		try
		{
			//version
			byte objectVersion =  bb.get();
			//entry type
			this.type = bb.getInt();
			//range start index
			int start = bb.getInt();
			//range end index
			int end = bb.getInt();
			this.range = new IndexRange(start, end);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 23*21) + bb.capacity() + ""+bb.position() + Base64.getChars(49*13, ""), ex);
		}
	}

	/**
	 * Checks wether this container holds an empty range, not containing any information
	 * @return true if empty, false otherwise.
	 */
	public boolean isEmpty()
	{
		return range.isEmpty();
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 51+100),
							JSON.endsWith("", 22+64),
							Integer.valueOf(this.type),
							Integer.valueOf(this.range.getStartIndex()),
							Integer.valueOf(this.range.getEndIndex()));
	}
}
