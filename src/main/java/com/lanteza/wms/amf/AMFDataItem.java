/*
 * Holds one scalar AMF value as a type code plus a Java object, and writes it in AMF0 or AMF3
 * according to the context's current encoding. Numbers are stored as Double, so the int and long
 * constructors convert, and long values beyond 2^53 lose precision. Every narrowing accessor
 * derives from doubleValue by a Java cast, while booleanValue applies its own rules. Byte arrays
 * are written through AMFDataByteArray's static serializer, and in AMF3 strings, dates and XML use
 * the context's reference tables.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A single value: number (kept as Double), boolean, string, XML text, date, byte array, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		super();
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String s)
	{
		super();
		// A null string, date or byte array becomes the null type, which writes as the null
		// marker.
		type = s == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
		value = s;
	}

	public AMFDataItem(double n)
	{
		super();
		type = DATA_TYPE_NUMBER;
		value = Double.valueOf(n);
	}

	public AMFDataItem(int n)
	{
		this((double)n);
	}

	public AMFDataItem(long n)
	{
		this((double)n);
	}

	public AMFDataItem(boolean b)
	{
		super();
		type = DATA_TYPE_BOOLEAN;
		value = Boolean.valueOf(b);
	}

	public AMFDataItem(Date d)
	{
		super();
		type = d == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
		value = d;
	}

	public AMFDataItem(byte[] b)
	{
		super();
		type = b == null ? DATA_TYPE_NULL : DATA_TYPE_BYTEARRAY;
		value = b;
	}

	@Override
	public void deserialize(ByteBuffer in)
	{
		deserialize(in, createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer in, AMFDataContextDeserialize context)
	{
		// Copies type and value from whatever single value comes next. A ByteArray object is
		// accepted too; anything else is logged and leaves this item unchanged.
		AMFData data = deserializeInnerObject(in, context);
		if (data instanceof AMFDataItem)
		{
			type = data.type;
			value = ((AMFDataItem)data).value;
		}
		else if (data instanceof AMFDataByteArray)
		{
			type = DATA_TYPE_BYTEARRAY;
			value = data.getValue();
		}
		else
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.deserialize: not a single value: " + (data == null ? null : data.getClass().getName()));
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (type == DATA_TYPE_BYTEARRAY)
			{
				AMFDataByteArray.serialize(out, context, (byte[])value, this);
				return;
			}
			if (context.isAMF0())
			{
				switch (type)
				{
					case DATA_TYPE_NUMBER:
						out.write(DATA_TYPE_NUMBER);
						out.writeDouble(doubleValue());
						break;
					case DATA_TYPE_BOOLEAN:
						out.write(DATA_TYPE_BOOLEAN);
						out.write(booleanValue() ? 1 : 0);
						break;
					case DATA_TYPE_STRING:
					case DATA_TYPE_XML:
					{
						byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
						// A string of up to 65535 UTF-8 bytes gets the short form with a 16-bit
						// length. A 70000-byte string, and any XML, uses a 32-bit length instead.
						if (type == DATA_TYPE_STRING && bytes.length <= 0xffff)
						{
							out.write(DATA_TYPE_STRING);
							out.writeShort(bytes.length);
						}
						else
						{
							out.write(type == DATA_TYPE_XML ? DATA_TYPE_XML : DATA_TYPE_LONG_STRING);
							out.writeInt(bytes.length);
						}
						out.write(bytes);
						break;
					}
					case DATA_TYPE_DATE:
						out.write(DATA_TYPE_DATE);
						out.writeDouble(((Date)value).getTime());
						// The date is written as milliseconds in a double, then a zero 16-bit time
						// zone field.
						out.writeShort(0);
						break;
					case DATA_TYPE_UNDEFINED:
						out.write(DATA_TYPE_UNDEFINED);
						break;
					// Null, and any type not handled above, writes the null marker.
					default:
						out.write(DATA_TYPE_NULL);
						break;
				}
				return;
			}
			switch (type)
			{
				case DATA_TYPE_NUMBER:
				{
					double d = doubleValue();
					int i = (int)d;
					// The AMF3 integer form holds 29-bit signed values, from -2^28 to 2^28-1. So
					// 5.0 goes out as integer 5, while 2.5, 268435456 and NaN go out as doubles.
					// 1/d is negative only for -0.0, which stays a double to keep its sign.
					if (i == d && i >= -0x10000000 && i <= 0x0fffffff && !(d == 0 && 1 / d < 0))
					{
						out.write(AMF3_TYPE_INTEGER);
						AMF3Utils.serializeInt(out, i);
					}
					else
					{
						out.write(AMF3_TYPE_DOUBLE);
						out.writeDouble(d);
					}
					break;
				}
				case DATA_TYPE_BOOLEAN:
					out.write(booleanValue() ? AMF3_TYPE_TRUE : AMF3_TYPE_FALSE);
					break;
				case DATA_TYPE_STRING:
					out.write(AMF3_TYPE_STRING);
					// Repeated strings become references through the context's string table.
					context.writeString(out, (String)value);
					break;
				case DATA_TYPE_XML:
				case DATA_TYPE_DATE:
				{
					// dates and XML take places in the object reference table
					out.write(type == DATA_TYPE_XML ? AMF3_TYPE_XML : AMF3_TYPE_DATE);
					// The key is this item, so only the same instance written again becomes a
					// reference.
					int reference = context.getObjectReference(this);
					if (reference >= 0)
						AMF3Utils.serializeInt(out, reference << 1);
					else if (type == DATA_TYPE_DATE)
					{
						// Writes the inline flag with no further bits, then the milliseconds as a
						// double.
						out.write(0x01);
						out.writeDouble(((Date)value).getTime());
					}
					else
					{
						byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
						AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
						out.write(bytes);
					}
					break;
				}
				case DATA_TYPE_UNDEFINED:
					out.write(AMF3_TYPE_UNDEFINED);
					break;
				default:
					out.write(AMF3_TYPE_NULL);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: ", e);
		}
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				// Text is trimmed and then parsed. Unparseable text, null and other types give 0.
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return 0;
	}

	public long longValue()
	{
		return (long)doubleValue();
	}

	public int intValue()
	{
		// Narrowing follows Java casts: 3.9 gives 3, NaN gives 0, and values beyond int range
		// saturate.
		return (int)doubleValue();
	}

	public short shortValue()
	{
		// The double is cast to int first and then cut to 16 bits, so 70000 gives 4464.
		return (short)doubleValue();
	}

	public byte byteValue()
	{
		return (byte)doubleValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		if (value instanceof String)
			return Boolean.parseBoolean(((String)value).trim());
		return false;
	}

	@Override
	public String toString()
	{
		if (value == null)
			return type == DATA_TYPE_UNDEFINED ? "undefined" : "null";
		if (type == DATA_TYPE_NUMBER)
		{
			double d = doubleValue();
			// Whole numbers under 1e15 in magnitude print without a fraction, so 3.0 gives 3 while
			// 2.5 gives 2.5.
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return Long.toString((long)d);
			return Double.toString(d);
		}
		if (value instanceof byte[])
			return "byte[" + ((byte[])value).length + "]";
		return value.toString();
	}
}
