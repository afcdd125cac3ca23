/*
 * Keeps named AMF values in a hash map for lookup and in a key list that fixes their order. It
 * reads and writes them as an AMF0 object or as an AMF3 anonymous dynamic object. put keeps map
 * and list in step, and remove takes the key out of both. Reading registers the object in the
 * context before its members so that nested values can refer back, and fills it through putInner.
 * Writing walks the key list, so members come out in insertion order.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An anonymous object: named members kept in the order they were put.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		super();
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(ByteBuffer in, AMFDataContextDeserialize context)
	{
		super();
		type = DATA_TYPE_OBJECT;
		deserialize(in, context);
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return members.get(order.get(index));
	}

	public String getKey(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return order.get(index);
	}

	public List<String> getKeys()
	{
		// Answers a copy, so callers' changes leave the order untouched.
		return new ArrayList<String>(order);
	}

	public String getString(String key)
	{
		AMFData data = members.get(key);
		// Answers null for an absent key or for an item with a null value. Any other value, nested
		// objects included, gives its toString text.
		if (data == null || (data instanceof AMFDataItem && data.getValue() == null))
			return null;
		return data.toString();
	}

	public int getInt(String key)
	{
		AMFData data = members.get(key);
		// Absent keys, and values that are not single items, give 0.
		return data instanceof AMFDataItem ? ((AMFDataItem)data).intValue() : 0;
	}

	public double getDouble(String key)
	{
		AMFData data = members.get(key);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).doubleValue() : 0;
	}

	public AMFDataObj getObject(String key)
	{
		// Absent keys give null, and a member of another kind throws ClassCastException.
		return (AMFDataObj)members.get(key);
	}

	public void put(String key, AMFData data)
	{
		// Only a new key is appended to the order, so replacing a value keeps its place.
		if (members.put(key, data) == null)
			order.add(key);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	public AMFData remove(String key)
	{
		// Removes the first matching key from the list by a linear search.
		order.remove(key);
		return members.remove(key);
	}

	@Override
	public Object getValue()
	{
		// Answers the live map, without the order.
		return members;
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
			if (!context.isAMF0())
			{
				// If bit 1 is set, traits follow inline: bit 2 marks externalizable, bit 3 marks
				// dynamic, and the sealed count sits above bit 4. If bit 1 is clear, header >> 2
				// indexes earlier traits. For example, 0x0b gives inline, dynamic, not
				// externalizable, with no sealed members.
				int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(in);
				Object[] traits;
				if ((header & 2) == 0)
					traits = context.getTraits(header >> 2);
				else
				{
					String[] sealed = new String[header >> 4];
					// Traits are kept as { class name, dynamic flag, sealed names, externalizable
					// flag } and registered before the object, so later objects can reuse them by
					// index.
					traits = new Object[] { null, Boolean.valueOf((header & 8) != 0), sealed, Boolean.valueOf((header & 4) != 0) };
					traits[0] = AMF3Utils.deserializeString(in, context);
					for (int i = 0; i < sealed.length; i++)
						sealed[i] = AMF3Utils.deserializeString(in, context);
					context.addTraits(traits);
				}
				context.addObject(this);
				if (((Boolean)traits[3]).booleanValue())
					throw new IllegalStateException("externalizable class not supported: " + traits[0]);

				String[] sealed = (String[])traits[2];
				// Sealed values follow in the order of their names, then dynamic pairs until an
				// empty key.
				for (int i = 0; i < sealed.length; i++)
					putInner(sealed[i], deserializeInnerObject(in, context));
				if (((Boolean)traits[1]).booleanValue())
				{
					String key;
					while ((key = AMF3Utils.deserializeString(in, context)).length() != 0)
						putInner(key, deserializeInnerObject(in, context));
				}
				return;
			}

			context.addObject(this);
			while (true)
			{
				int keySize = in.getShort() & 0xffff;
				// The loop ends only where the key length is zero and isObjEnd answers true.
				// Otherwise the key is read with readUTF at that length, and its value follows.
				if (keySize == 0 && isObjEnd(in, context))
					break;
				putInner(AMF3Utils.readUTF(in, keySize), deserializeInnerObject(in, context));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: position: " + in.position() + " limit: " + in.limit(), e);
		}
	}

	private void putInner(String key, AMFData inner)
	{
		// A missing value is logged, and its key is left out.
		if (inner != null)
			put(key, inner);
		else
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: no value for: " + key);
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(AMF3_TYPE_OBJECT);
				int reference = context.getObjectReference(this);
				if (reference >= 0)
				{
					AMF3Utils.serializeInt(out, reference << 1);
					return;
				}
				// inline object, inline traits, dynamic, no sealed members, anonymous class
				AMF3Utils.serializeInt(out, 0x0b);
				// Writes an empty class name. Each key then goes through the string table, so keys
				// repeated across objects become references, and an empty key ends the members.
				AMF3Utils.serializeZeroLengthString(out);
				for (Iterator<String> i = order.iterator(); i.hasNext();)
				{
					String key = i.next();
					context.writeString(out, key);
					members.get(key).serialize(out, context);
				}
				AMF3Utils.serializeZeroLengthString(out);
				return;
			}

			out.write(DATA_TYPE_OBJECT);
			for (Iterator<String> i = order.iterator(); i.hasNext();)
			{
				String key = i.next();
				byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
				// AMF0 keys carry a 16-bit byte length, and the zero length plus the end marker
				// close the object.
				out.writeShort(keyBytes.length);
				out.write(keyBytes);
				members.get(key).serialize(out, context);
			}
			out.writeShort(0);
			out.write(DATA_TYPE_OBJECT_END);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: ", e);
		}
	}

	@Override
	public String toString()
	{
		// Prints members in insertion order, for example {a: 1, b: x}.
		StringBuffer ret = new StringBuffer("{");
		int count = 0;
		for (Iterator<String> i = order.iterator(); i.hasNext();)
		{
			String key = i.next();
			if (count++ > 0)
				ret.append(", ");
			ret.append(key + ": " + members.get(key));
		}
		ret.append("}");
		return ret.toString();
	}
}
