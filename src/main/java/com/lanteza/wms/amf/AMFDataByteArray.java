/*
 * Wraps a byte array and writes it as an AMF3 ByteArray; AMFDataItem also uses the static
 * serialize for its byte array values. Reading takes one inner value and keeps its bytes only if
 * that value has the byte array type; otherwise it logs and leaves the data unchanged.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An AMF3 ByteArray. In an AMF0 stream it is written behind the switch to AMF3 marker.
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] data = null;

	public AMFDataByteArray(byte[] data)
	{
		super();
		type = DATA_TYPE_BYTEARRAY;
		this.data = data;
	}

	@Override
	public Object getValue()
	{
		return data;
	}

	@Override
	public void deserialize(ByteBuffer in)
	{
		deserialize(in, createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer in, AMFDataContextDeserialize context)
	{
		AMFData item = deserializeInnerObject(in, context);
		if (item != null && item.getType() == DATA_TYPE_BYTEARRAY)
			data = (byte[])item.getValue();
		else
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.deserialize: not a byte array");
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			serialize(out, context, data, this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: ", e);
		}
	}

	/**
	 * refObj is the identity key in the reference table, so only the same wrapper written again
	 * becomes a reference; equal bytes in another wrapper are written in full.
	 */
	static void serialize(DataOutputStream out, AMFDataContextSerialize context, byte[] data, Object refObj) throws IOException
	{
		boolean amf0 = context.isAMF0();
		if (amf0)
		{
			// An AMF0 stream switches to AMF3 for this one value, and the encoding goes back to
			// AMF0 once it is written.
			out.write(DATA_TYPE_AMF3_SWITCH);
			context.setObjectEncoding(3);
		}
		out.write(AMF3_TYPE_BYTEARRAY);
		int reference = context.getObjectReference(refObj);
		if (reference >= 0)
			AMF3Utils.serializeInt(out, reference << 1);
		else
		{
			// The length is shifted left with the inline bit set, so 5 bytes give 11, and the raw
			// bytes follow.
			AMF3Utils.serializeInt(out, (data.length << 1) | 1);
			out.write(data);
		}
		if (amf0)
			context.setObjectEncoding(0);
	}

	@Override
	public String toString()
	{
		return "byte[" + data.length + "]";
	}
}
