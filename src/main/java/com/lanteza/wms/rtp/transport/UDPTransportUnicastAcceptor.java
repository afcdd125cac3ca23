/*
 * Pairs a MINA DatagramAcceptor running on the vhost's transport thread pool with a session
 * recycler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * A shared MINA datagram acceptor of a virtual host and the session recycler that goes with it.
 */
public class UDPTransportUnicastAcceptor
{
	public static final int SESSIONEXPIRATIONSECONDS = 60;

	private DatagramAcceptor acceptor = null;
	/**
	 * Datagram sessions idle for 60 seconds are expired by this recycler. It is created with the
	 * object, whereas the acceptor exists only after newInstance.
	 */
	private IoSessionRecycler recycler = new ExpiringSessionRecycler(SESSIONEXPIRATIONSECONDS);

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor ret = new UDPTransportUnicastAcceptor();
		// The acceptor shares the vhost's transport executor. Creating the object directly leaves
		// getAcceptor returning null.
		ret.acceptor = new DatagramAcceptor(vhost.getTransportThreadPool().getExecutor());
		return ret;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
