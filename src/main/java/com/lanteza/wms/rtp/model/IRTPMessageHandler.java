/*
 * Callback that receives a raw datagram slice together with the address it came from.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress inputAddress, byte[] buffer, int offset, int length);
}
