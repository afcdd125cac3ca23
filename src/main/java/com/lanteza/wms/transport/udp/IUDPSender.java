/*
 * Called by UDPSender, on its executor if one is set, to send one datagram.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPSender
{
	public void handleSendMessage(byte[] buf, int offset, int length);
}
