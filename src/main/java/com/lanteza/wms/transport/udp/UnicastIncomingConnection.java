/*
 * Handle for one unicast UDP binding. It records the owning transport, the MINA datagram acceptor,
 * the index of the transport's connector that it uses, and the RTP handler adapter.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.InetSocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public IUDPTransportIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(IUDPTransportIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	/**
	 * Answers whatever local address the handler adapter reports at the time of the call, as
	 * nothing is stored in this object.
	 */
	public InetSocketAddress getAddress()
	{
		return handlerAdapter.getLocalAddress();
	}
}
