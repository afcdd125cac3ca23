package com.lanteza.wms.protocol.wowz;

/**
 * What handling a WOWZ message asks of the caller: action 2 means the message was in error (see description).
 */
public class WOWZProtocolMsgResponse extends WOWZProtocolMsgBase
{
	/**
	 * Both stay at their defaults until the handler sets them.
	 */
	public int action = 0;
	public String description = null;
}
