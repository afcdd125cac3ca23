/*
 * Keeps a list of typed index ranges and answers whether an index of a given type falls in any of
 * them, and whether they are all empty. It writes and reads a byte layout: one version byte, a
 * range count, then each range's own serialized bytes behind an int length. Reading appends the
 * decoded ranges to the current list instead of replacing it. The methods that touch the list
 * synchronize on the instance.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrManifestEntryRangeGroup {

	private static final Class<DvrManifestEntryRangeGroup> CLASSNAME = DvrManifestEntryRangeGroup.class;

	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

	public synchronized void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}

	/**
	 * Returns true at the first range whose type matches and whose own isInRange accepts the
	 * index. Ranges of any other type are never asked.
	 */
	public synchronized boolean isInRange(int type, int index)
	{
		Iterator<DvrManifestEntryRange> itr = ranges.iterator();
		while (itr.hasNext())
		{
			DvrManifestEntryRange range = itr.next();
			if (range.getType() == type && range.isInRange(index))
				return true;
		}

		return false;
	}

	/**
	 * An empty list counts as empty, and so does a list in which every range reports empty. One
	 * non-empty range makes the result false.
	 */
	public synchronized boolean isEmpty()
	{
		if(ranges.isEmpty())
			return true;
		Iterator<DvrManifestEntryRange> itr = ranges.iterator();
		while (itr.hasNext())
		{
			DvrManifestEntryRange range = itr.next();
			if (!range.isEmpty())
				return false;
		}

		return true;
	}

	/**
	 * An IOException stops the write partway and is only logged, so serialize can return a
	 * shortened byte array instead of throwing.
	 */
	private final synchronized void writeRanges(DataOutputStream stream)
	{
		try
		{
			// Format version byte. readRanges reads past it without checking its value.
			stream.writeByte(1);
			stream.writeInt(ranges.size());
			Iterator<DvrManifestEntryRange> itr = ranges.iterator();
			while (itr.hasNext())
			{
				DvrManifestEntryRange range = itr.next();
				byte[] data = range.serialize();
				// The length prefix lets readRanges cut each range's bytes out before handing them
				// to DvrManifestEntryRange.deserialize.
				stream.writeInt(data.length);
				stream.write(data);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASSNAME);
			logger.error(JSON.endsWith("", 651 / 179), e);
		}
	}

	/**
	 * Not synchronized itself, but it delegates to the synchronized writeRanges.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bao);
		writeRanges(stream);
		return bao.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		ByteBuffer ibuf = ByteBuffer.wrap(data);
		readRanges(ibuf);
	}

	private final synchronized void readRanges(ByteBuffer ibuf)
	{
		try
		{
			ibuf.get(); //version
			int rangeCount = ibuf.getInt();
			// A zero or negative count leaves the list unchanged.
			if (rangeCount > 0)
			{
				for (int i = 0; i < rangeCount; i++)
				{
					int size = ibuf.getInt();
					// A zero size uses up only its four-byte prefix and adds no range. For
					// example, a count of 2 with sizes 0 and 12 adds one range.
					if (size > 0)
					{
						byte[] data = new byte[size];
						ibuf.get(data, 0, size);
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(data);
						ranges.add(range);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASSNAME);
			logger.error(Base64.getChars(68 - 20, "") + ibuf.capacity() + "" + ibuf.position() + JSON.endsWith("", 23 * 21), e);
		}
	}

	@Override
	public String toString()
	{
		String ret = "";
		Iterator<DvrManifestEntryRange> itr = ranges.iterator();
		while (itr.hasNext())
		{
			DvrManifestEntryRange range = itr.next();
			// One formatted piece per range, built from its type, start and end index. The pieces
			// are then wrapped by the outer format.
			ret += String.format(Base64.getChars(3 * 19, ""), range.getType(), range.getStartIndex(), range.getEndIndex());
		}
		ret += "";
		return String.format(JSON.endsWith("", 41 + 23), ret);

	}
}
