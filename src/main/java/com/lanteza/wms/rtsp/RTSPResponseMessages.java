/*
 * Collects the RTSP responses to one request and writes them, in the order added, to the output
 * stream of the wrapped connection response. It also forwards the close flag to that response.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses to one request, written one after the other into the body of the connection's response.
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Each call writes every message again, so calling it twice duplicates the output.
	 */
	public void serialize()
	{
		for (RTSPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
	}

	public void setIsDidClose(boolean didClose)
	{
		// Passes the close flag straight to the wrapped response; nothing is stored here.
		responseMessage.setDidClose(didClose);
	}

	@Override
	public String toString()
	{
		// Concatenates each message's string form in order, with no separator.
		StringBuffer sb = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
