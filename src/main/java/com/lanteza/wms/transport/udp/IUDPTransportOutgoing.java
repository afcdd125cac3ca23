/*
 * Opens and closes outgoing UDP connections to a host and port; UnicastOutgoing implements it.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;

public interface IUDPTransportOutgoing
{
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String host, int port);

	public void disconnect(IUDPTransportOutgoingConnection connection);

	public long getConnectionCount();
}
