/*
 * Base class for UDP transports. It holds the virtual host's RTPContext and reaches the thread
 * pool, socket lock and address bookkeeping through it. Set the context first with setRTPContext
 * or copyContext: getSocketLock and the acquire and release methods dereference rtpContext without
 * a null check.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

/**
 * Context shared by the UDP transports: the RTP context of the virtual host (port manager, thread pool), the logging
 * context, the multicast time to live and interface.
 */
public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	/**
	 * Default multicast time to live is 63 hops.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	/**
	 * Copies the four references, so both transports share the same RTPContext and interface
	 * address.
	 */
	public void copyContext(UDPTransportBase source)
	{
		this.rtpContext = source.rtpContext;
		this.loggingContextStr = source.loggingContextStr;
		this.timeToLive = source.timeToLive;
		this.multicastInterfaceAddress = source.multicastInterfaceAddress;
	}

	public Executor getExecutor()
	{
		// With no context or no vhost this returns null. A UDPRunner given null runs handlers on
		// the calling thread instead of queueing them.
		if (rtpContext == null || rtpContext.getVHost() == null)
			return null;
		return rtpContext.getVHost().getTransportThreadPool().getExecutor();
	}

	public Object getSocketLock()
	{
		return rtpContext.getLock();
	}

	public boolean acquireSocketAddress(InetSocketAddress address)
	{
		return rtpContext.acquireSocketAddress(address);
	}

	public boolean releaseSocketAddress(InetSocketAddress address)
	{
		return rtpContext.releaseSocketAddress(address);
	}

	/**
	 * Both counters return 0 here; they report real numbers only where a subclass overrides them.
	 */
	public long getReceivedPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress address)
	{
		return 0;
	}
}
