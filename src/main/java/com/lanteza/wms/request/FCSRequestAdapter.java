package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Answers the identification request that Flash players send before opening an RTMPT session:
 * the server does not identify itself, so the answer is not found.
 */
public class FCSRequestAdapter
{
	/**
	 * Nothing is read from the request; only the response code is set.
	 */
	public static void service(RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		resp.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}
