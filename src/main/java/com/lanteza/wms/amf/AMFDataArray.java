/*
 * Holds an ordered list of AMF values and reads or writes it as an AMF0 strict array or as an AMF3
 * array with only a dense part. The context's current encoding picks the format. Reading registers
 * the array in the context's object table before any element, so elements can refer back to it,
 * and each element comes from deserializeInnerObject with the same context. Writing emits a
 * reference when the context has already seen this instance; otherwise it writes a count and then
 * each element with the shared context.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A strict (dense) array.
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		super();
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer in, AMFDataContextDeserialize context)
	{
		super();
		type = DATA_TYPE_ARRAY;
		deserialize(in, context);
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	public AMFData get(int index)
	{
		// Out-of-range indexes answer null rather than throwing, and remove does the same.
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index);
	}

	public AMFData remove(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.remove(index);
	}

	@Override
	public Object getValue()
	{
		// Answers the live list, so changes made through it change the array.
		return items;
	}

	@Override
	public void deserialize(ByteBuffer in)
	{
		deserialize(in, createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer in, AMFDataContextDeserialize context)
	{
		try
		{
			int count;
			if (!context.isAMF0())
			{
				// A header the caller already read is taken once from the context; otherwise it is
				// read here. The count is the header shifted right by one, so 7 gives 3 elements.
				int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(in);
				count = header >> 1;
				context.addObject(this);
				// associative members have no place in a dense array: read and drop them
				while (AMF3Utils.deserializeString(in, context).length() != 0)
					deserializeInnerObject(in, context);
			}
			else
			{
				context.addObject(this);
				count = in.getInt();
			}
			for (int i = 0; i < count; i++)
			{
				AMFData inner = deserializeInnerObject(in, context);
				// A missing element stops the read, and the elements read so far stay in the
				// array.
				if (inner == null)
				{
					WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: no value at index: " + i);
					break;
				}
				items.add(inner);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged, and the array keeps whatever it had read.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: position: " + in.position() + " limit: " + in.limit(), e);
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(AMF3_TYPE_ARRAY);
				int reference = context.getObjectReference(this);
				if (reference >= 0)
				{
					// A reference writes its index shifted left with the low bit clear, so index 2
					// becomes 4.
					AMF3Utils.serializeInt(out, reference << 1);
					return;
				}
				// An inline array writes its count shifted left with the low bit set, so 3
				// elements give 7, then an empty key that closes the associative part.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
			}
			else
			{
				out.write(DATA_TYPE_ARRAY);
				out.writeInt(items.size());
			}
			for (int i = 0; i < items.size(); i++)
				items.get(i).serialize(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: ", e);
		}
	}

	@Override
	public String toString()
	{
		return items.toString();
	}
}
