package com.lanteza.wms.request;

/**
 * An RTMPT request that arrived ahead of its sequence number, kept until the ones before it came.
 */
public class RequestRTMPTHolder
{
	/**
	 * The request's place in the order; requests with lower numbers are handled before it.
	 */
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
