/*
 * A UDP transport binds local and remote endpoints to a message handler. The returned local
 * address is the key for unbind and for the packet counters. The context setters mirror
 * UDPTransportBase.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	/**
	 * Returns the bound local address. Keep it, because unbind and the packet counts look it up.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler msgHandler, String localHostStr, int localPort, String remoteHostStr, int remotePort, int direction);

	public void unbind(InetSocketAddress address);

	public void unbindAll();

	public long getReceivedPacketCount(InetSocketAddress address);

	public long getSentPacketCount(InetSocketAddress address);

	public void setRTPContext(RTPContext rtpContext);

	public void setLoggingContextStr(String loggingContextStr);

	public void setTimeToLive(int timeToLive);

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);

	public void copyContext(UDPTransportBase source);
}
