package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one AMF write: the current object encoding (0: AMF0, 3: AMF3), the encoding that values are
 * switched to where they need it, and the AMF3 reference tables (objects by identity, strings).
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Objects are matched by identity, not equals, so two equal but distinct objects are each
	 * written in full.
	 */
	private Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
	/**
	 * Strings are matched by value, so any equal string is written inline once and as a reference
	 * after that.
	 */
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.targetEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	/**
	 * Answers the reference index of an object already written, else -1 and takes it into the table.
	 */
	public int getObjectReference(Object obj)
	{
		Integer index = objects.get(obj);
		if (index != null)
			return index.intValue();
		// Indexes follow the order of first writing (0, 1, 2, ...), which is the order the reader
		// adds them.
		objects.put(obj, objects.size());
		return -1;
	}

	/**
	 * Writes an AMF3 string without marker: a reference if it was written before, else inline.
	 */
	public void writeString(DataOutputStream out, String str) throws IOException
	{
		// The empty string is never put in the table and is always written inline as 0x01.
		if (str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer index = strings.get(str);
		if (index != null)
		{
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}
		strings.put(str, strings.size());
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		// The length counts UTF-8 bytes, not chars. Example: "é" is 2 bytes, so its header is (2
		// << 1) | 1 = 5.
		AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}
}
