/*
 * Base of the AMF value types, with the shared decoder: deserializeInnerObject reads one type
 * marker, picks a subclass from the AMF0 or AMF3 marker set by the context's encoding, and records
 * AMF3 complex values in the context so later references to them resolve. The serialize overloads
 * all end in the abstract serialize with a context, defaulting to AMF0 and collecting bytes in
 * memory when no stream is given. Subclasses set type, which getType reports and triggerAMF3Switch
 * checks.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A value of the AMF0/AMF3 encoding. Type codes are the AMF0 type markers.
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_UNKNOWN = -1;
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_TYPED_OBJECT = 16;
	public static final int DATA_TYPE_AMF3_SWITCH = 17;
	// a value that only AMF3 has: 0x20 + its AMF3 marker
	public static final int DATA_TYPE_BYTEARRAY = 0x20 + 0x0C;

	// AMF3 type markers
	public static final int AMF3_TYPE_UNDEFINED = 0x00;
	public static final int AMF3_TYPE_NULL = 0x01;
	public static final int AMF3_TYPE_FALSE = 0x02;
	public static final int AMF3_TYPE_TRUE = 0x03;
	public static final int AMF3_TYPE_INTEGER = 0x04;
	public static final int AMF3_TYPE_DOUBLE = 0x05;
	public static final int AMF3_TYPE_STRING = 0x06;
	public static final int AMF3_TYPE_XMLDOC = 0x07;
	public static final int AMF3_TYPE_DATE = 0x08;
	public static final int AMF3_TYPE_ARRAY = 0x09;
	public static final int AMF3_TYPE_OBJECT = 0x0A;
	public static final int AMF3_TYPE_XML = 0x0B;
	public static final int AMF3_TYPE_BYTEARRAY = 0x0C;

	/**
	 * Stays DATA_TYPE_UNKNOWN until a subclass or the decoder sets it; decoded XML, null and
	 * undefined items get it set after construction.
	 */
	protected int type = DATA_TYPE_UNKNOWN;

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * True for values that are sent in AMF3 once the target encoding is AMF3 (objects, arrays, byte arrays).
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		switch (data.getType())
		{
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_MIXED_ARRAY:
			case DATA_TYPE_ARRAY:
			case DATA_TYPE_TYPED_OBJECT:
			case DATA_TYPE_BYTEARRAY:
				return true;
		}
		return false;
	}

	/**
	 * Reads one value at the position of the buffer, in the object encoding of the context. Answers null
	 * (and skips the rest of the buffer) at a type marker it does not know.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer in, AMFDataContextDeserialize context)
	{
		int marker = in.get() & 0xff;
		// The context holds the current encoding, which the AMF3 switch marker changes for a
		// single value.
		if (context.isAMF0())
		{
			switch (marker)
			{
				case DATA_TYPE_NUMBER:
					return new AMFDataItem(in.getDouble());
				case DATA_TYPE_BOOLEAN:
					// Any nonzero byte reads as true.
					return new AMFDataItem(in.get() != 0);
				case DATA_TYPE_STRING:
					// A short string's length is an unsigned 16-bit count, up to 65535 bytes; long
					// strings and XML use a signed int, and readBytes rejects a negative or
					// too-long length.
					return new AMFDataItem(AMF3Utils.readUTF(in, in.getShort() & 0xffff));
				case DATA_TYPE_LONG_STRING:
					return new AMFDataItem(AMF3Utils.readUTF(in, in.getInt()));
				case DATA_TYPE_XML:
				{
					AMFDataItem item = new AMFDataItem(AMF3Utils.readUTF(in, in.getInt()));
					item.type = DATA_TYPE_XML;
					return item;
				}
				case DATA_TYPE_NULL:
				case DATA_TYPE_UNDEFINED:
				case DATA_TYPE_UNSUPPORTED:
				{
					AMFDataItem item = new AMFDataItem();
					// Unsupported is decoded as undefined, so the item's type is only ever null or
					// undefined here.
					item.type = marker == DATA_TYPE_NULL ? DATA_TYPE_NULL : DATA_TYPE_UNDEFINED;
					return item;
				}
				case DATA_TYPE_DATE:
				{
					double millis = in.getDouble();
					in.getShort(); // time zone, always 0
					return new AMFDataItem(new Date((long)millis));
				}
				case DATA_TYPE_OBJECT:
					return new AMFDataObj(in, context);
				case DATA_TYPE_TYPED_OBJECT:
				{
					// The class name is read only to move past it and is dropped, so a typed
					// object comes back as an AMFDataObj.
					AMF3Utils.readUTF(in, in.getShort() & 0xffff); // class name
					return new AMFDataObj(in, context);
				}
				case DATA_TYPE_MIXED_ARRAY:
					return new AMFDataMixedArray(in, context);
				case DATA_TYPE_ARRAY:
					return new AMFDataArray(in, context);
				case DATA_TYPE_REFERENCE:
					// Resolved by the context from an unsigned 16-bit index.
					return context.getObject(in.getShort() & 0xffff);
				case DATA_TYPE_AMF3_SWITCH:
				{
					// Exactly one value after the switch marker is read as AMF3, then the encoding
					// goes back to AMF0, which it had to be to reach this branch.
					context.setObjectEncoding(3);
					AMFData data = deserializeInnerObject(in, context);
					context.setObjectEncoding(0);
					return data;
				}
			}
		}
		else
		{
			switch (marker)
			{
				case AMF3_TYPE_UNDEFINED:
				case AMF3_TYPE_NULL:
				{
					AMFDataItem item = new AMFDataItem();
					item.type = marker == AMF3_TYPE_NULL ? DATA_TYPE_NULL : DATA_TYPE_UNDEFINED;
					return item;
				}
				case AMF3_TYPE_FALSE:
				case AMF3_TYPE_TRUE:
					return new AMFDataItem(marker == AMF3_TYPE_TRUE);
				case AMF3_TYPE_INTEGER:
					// The shifts sign-extend the 29-bit value: 0x1fffffff gives -1, while
					// 0x0fffffff stays 268435455.
					return new AMFDataItem((AMF3Utils.deserializeInt(in) << 3) >> 3);
				case AMF3_TYPE_DOUBLE:
					return new AMFDataItem(in.getDouble());
				case AMF3_TYPE_STRING:
					return new AMFDataItem(AMF3Utils.deserializeString(in, context));
				case AMF3_TYPE_XMLDOC:
				case AMF3_TYPE_XML:
				case AMF3_TYPE_DATE:
				{
					// In each AMF3 header the low bit is 1 for an inline value whose length or
					// count is header >> 1, and 0 for a reference whose index is header >> 1:
					// header 11 is inline with length 5, header 4 refers to object 2.
					int header = AMF3Utils.deserializeInt(in);
					if ((header & 1) == 0)
						return context.getObject(header >> 1);
					AMFDataItem item;
					if (marker == AMF3_TYPE_DATE)
						item = new AMFDataItem(new Date((long)in.getDouble()));
					else
					{
						item = new AMFDataItem(AMF3Utils.readUTF(in, header >> 1));
						item.type = DATA_TYPE_XML;
					}
					// Recorded once built, so a later reference with its index returns this same
					// item.
					context.addObject(item);
					return item;
				}
				case AMF3_TYPE_ARRAY:
				{
					int header = AMF3Utils.deserializeInt(in);
					if ((header & 1) == 0)
						return context.getObject(header >> 1);
					// The header is passed through the context for the constructor that reads the
					// rest of the value.
					context.setIntData(header);
					// a first key of the empty string means no associative part: a dense array
					if ((in.get(in.position()) & 0xff) == 0x01)
						return new AMFDataArray(in, context);
					return new AMFDataMixedArray(in, context);
				}
				case AMF3_TYPE_OBJECT:
				{
					int header = AMF3Utils.deserializeInt(in);
					if ((header & 1) == 0)
						return context.getObject(header >> 1);
					context.setIntData(header);
					return new AMFDataObj(in, context);
				}
				case AMF3_TYPE_BYTEARRAY:
				{
					int header = AMF3Utils.deserializeInt(in);
					if ((header & 1) == 0)
						return context.getObject(header >> 1);
					AMFDataByteArray item = new AMFDataByteArray(AMF3Utils.readBytes(in, header >> 1));
					context.addObject(item);
					return item;
				}
			}
		}
		// The position logged is that of the marker byte itself, one before the current position.
		WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown type marker: " + marker + " at position " + (in.position() - 1));
		in.position(in.limit());
		return null;
	}

	/**
	 * After a zero length key of an AMF0 object: consumes the object end marker if it follows.
	 */
	protected static boolean isObjEnd(ByteBuffer in, AMFDataContextDeserialize context)
	{
		// Peeks with an absolute get, so the position moves only when the end marker is there.
		if (in.hasRemaining() && in.get(in.position()) == DATA_TYPE_OBJECT_END)
		{
			in.get();
			return true;
		}
		return false;
	}

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void deserialize(ByteBuffer in);

	public abstract void deserialize(ByteBuffer in, AMFDataContextDeserialize context);

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context);

	public void serialize(DataOutputStream out)
	{
		// With no encoding given, the value is written as AMF0.
		serialize(out, createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int inheritedObjectEncoding)
	{
		serialize(out, createContextSerialize(inheritedObjectEncoding));
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int inheritedObjectEncoding)
	{
		return serialize(createContextSerialize(inheritedObjectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The DataOutputStream writes straight into the in-memory stream, whose bytes are copied
		// out once the value is written.
		serialize(new DataOutputStream(out), context);
		return out.toByteArray();
	}
}
