/*
 * Holds one read buffer with its byte count, flags and callback list; the fields are
 * package-visible and only the buffer and size have getters.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Data read from a client, queued for its worker.
 */
public class RequestData
{
	ByteBuffer in = null;
	int size = 0;
	int flags = 0;
	List callbackList = null;

	public RequestData(ByteBuffer in, int size, int flags, List callbackList)
	{
		this.in = in;
		this.size = size;
		this.flags = flags;
		this.callbackList = callbackList;
	}

	public ByteBuffer getIn()
	{
		return in;
	}

	public int getSize()
	{
		return size;
	}
}
