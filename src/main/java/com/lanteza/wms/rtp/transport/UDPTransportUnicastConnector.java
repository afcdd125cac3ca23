/*
 * Pairs a MINA DatagramConnector running on the vhost's transport thread pool with a session
 * recycler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * A shared MINA datagram connector of a virtual host and the session recycler that goes with it.
 */
public class UDPTransportUnicastConnector
{
	public static final int SESSIONEXPIRATIONSECONDS = 60;

	private DatagramConnector connector = null;
	/**
	 * Expires datagram sessions after 60 seconds without traffic. It is created with the object,
	 * whereas the connector exists only after newInstance.
	 */
	private IoSessionRecycler recycler = new ExpiringSessionRecycler(SESSIONEXPIRATIONSECONDS);

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector ret = new UDPTransportUnicastConnector();
		// The connector runs on the vhost's transport executor. A directly constructed instance
		// returns null from getConnector.
		ret.connector = new DatagramConnector(vhost.getTransportThreadPool().getExecutor());
		return ret;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
