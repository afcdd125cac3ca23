/*
 * Handle of one outgoing UDP connection, which sends a slice of a byte array.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] buf, int offset, int length);
}
