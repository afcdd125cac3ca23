/*
 * Forwards writes to a multicast listener once init has been called.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void write(byte[] buf, int offset, int length, SocketAddress addr)
	{
		// Before init, writes are silently dropped.
		if (listener != null)
			listener.write(buf, offset, length, addr);
	}
}
