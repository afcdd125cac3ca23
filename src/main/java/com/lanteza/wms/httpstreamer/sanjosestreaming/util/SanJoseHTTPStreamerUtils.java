/*
 * Reads the first metadata buffer of a media reader, either as raw bytes or Base64-encoded. Both
 * methods return null when there is no metadata or when reading it throws, and they log the error
 * in that case.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader reader)
	{
		String metaData = null;
		List<ByteBuffer> metaDataBuffers = reader.getMetadata();
		// The size() call is inside the try, so a null list from getMetadata is caught and logged,
		// and the method returns null.
		try
		{
			if (metaDataBuffers.size() > 0)
			{
				// array() encodes the whole backing array, ignoring the buffer's position and
				// limit.
				metaData = Base64.encodeBytes(metaDataBuffers.get(0).array(), 8);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.getChars(-39-30, ""), e);
		}
		return metaData;
	}
	
	public static byte[] extractMetaDataBytes(IMediaReader reader)
	{
		byte[] metaData = null;
		List<ByteBuffer> metaDataBuffers = reader.getMetadata();
		try
		{
			if (metaDataBuffers.size() > 0)
			{
				// Returns the backing array itself, not a copy, so writes to it show in the
				// buffer.
				metaData = metaDataBuffers.get(0).array();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(JSON.endsWith("", 1259/209), e);
		}
		return metaData;
	}

}
