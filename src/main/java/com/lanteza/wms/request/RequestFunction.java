package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

/**
 * One RTMP message read from a connection: its header values and body bytes,
 * filled chunk by chunk until the body is complete.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = new byte[0];
	private int dataLen = 0;
	private AMFDataList message = null;

	public void setSize(int size)
	{
		this.size = size;
		// Grows only, keeping bytes already received; a smaller size never shrinks the array.
		if (data.length < size)
		{
			byte[] newData = new byte[size];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSrc()
	{
		return src;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public void addData(byte[] buffer, int offset, int len)
	{
		if (dataLen + len > data.length)
		{
			byte[] newData = new byte[dataLen + len];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		System.arraycopy(buffer, offset, data, dataLen, len);
		dataLen += len;
		// New bytes make any parsed message stale.
		message = null;
	}

	public boolean isPartial()
	{
		// With size 0 a message is never partial.
		return dataLen < size;
	}

	public byte[] getData()
	{
		// When the array is exactly full, the internal array itself is returned, not a copy.
		if (dataLen == data.length)
			return data;
		byte[] ret = new byte[dataLen];
		System.arraycopy(data, 0, ret, 0, dataLen);
		return ret;
	}

	/**
	 * The body as an AMF list; AMF3 messages (0x11 command, 0x0F data) start with one format byte that is skipped.
	 */
	public AMFDataList getMessage()
	{
		// Parsed once and cached until more data arrives; null while there is no data.
		if (message == null && dataLen > 0)
		{
			int offset = (type == 0x11 || type == 0x0F) ? 1 : 0;
			message = new AMFDataList(data, offset, dataLen - offset);
		}
		return message;
	}
}
