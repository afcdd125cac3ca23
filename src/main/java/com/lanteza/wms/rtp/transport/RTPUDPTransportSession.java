/*
 * Forwards writes to a unicast UDP listener once init has been called.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void write(byte[] buf, int offset, int length, SocketAddress addr)
	{
		// Before init, writes are dropped without error.
		if (listener != null)
			listener.write(buf, offset, length, addr);
	}
}
