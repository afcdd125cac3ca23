/*
 * Binds one RTPMulticastListener thread per socket address and keeps the threads in a map keyed by
 * that address. bind chooses the multicast address and port in receive mode 1 and the unicast pair
 * in any other mode, configures the listener from this transport's settings and starts it. unbind
 * and unbindAll ask listeners to stop and drop them from the map. The packet-count getters read
 * through the same map.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Pairs a listener thread with the address it is keyed under.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	public RTPMulticastTransport()
    {
    }
	
	/**
	 * Returns the key under which the listener was stored, which later unbind and count calls must
	 * pass; the result is null if the address could not be built.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String multicastAddress, int multicastPort, String unicastAddress, int unicastPort, int mode)
    {
		InetSocketAddress socketAddress = null;
		
		try
		{
			String address = null;
			int port = 0;
			// 1: receive mode, otherwise send mode
			if (mode == 1)
			{
				address = multicastAddress;
				port = multicastPort;
				// A null host means the wildcard address on the port.
				socketAddress = (multicastAddress == null) ? new InetSocketAddress(multicastPort) : new InetSocketAddress(multicastAddress,  multicastPort);
			}
			else
			{
				address = unicastAddress;
				port = unicastPort;
				socketAddress = (unicastAddress == null) ? new InetSocketAddress(unicastPort) : new InetSocketAddress(unicastAddress,  unicastPort);
			}
			
			RTPMulticastListener listener = new RTPMulticastListener();
			
			Executor executor = this.getExecutor();
			
			listener.setLoggingContextStr(this.loggingContextStr);
			
			// Must precede start, as must the setters below, because the listener opens its socket
			// from these values on its own thread.
			listener.bind(config, executor, messageHandler, address, port, mode);
			
			listeners.put(socketAddress, new MulticastListener(socketAddress, listener));
			listener.setTimeToLive(this.timeToLive);
			listener.setInterfaceAddress(this.multicastInterfaceAddress);
			// Daemon, so a running listener does not keep the JVM alive.
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPMulticastTransport.class);
			logger.error(Base64.getChars(19+117, ""), e);
		}
		
		return socketAddress;
    }
	
	/**
	 * Each unbind only leaves the group and flags a stop; the threads close their sockets on their
	 * next wake-up.
	 */
	public void unbindAll()
	{
		try
		{
			Iterator<InetSocketAddress> it = this.listeners.keySet().iterator();
			while(it.hasNext())
			{
				InetSocketAddress address = it.next();
				MulticastListener muliticastListener = listeners.get(address);
				if (muliticastListener != null)
					muliticastListener.listener.unbind();
			}
			
			listeners.clear();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPMulticastTransport.class);
			logger.error(JSON.endsWith("", 98+45), e);
		}
	}

	public void unbind(InetSocketAddress socketAddress)
    {
		try
		{
			// Removed first, so count queries for this address return 0 from now on.
			MulticastListener multicastListener = this.listeners.remove(socketAddress);
			if (multicastListener != null)
			{
				multicastListener.listener.unbind();
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPMulticastTransport.class);
			logger.error(JSON.endsWith("", -49+53), e);
		}
    }
	
	/**
	 * Returns 0 for an address with no listener.
	 */
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		long count = 0;
		MulticastListener multicastListener = this.listeners.get(socketAddress);
		if (multicastListener != null)
		{
			count = multicastListener.listener.getReceivedPacketCount();
		}

		return count;
	}
	
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long count = 0;
		MulticastListener multicastListener = this.listeners.get(socketAddress);
		if (multicastListener != null)
		{
			count = multicastListener.listener.getSentPacketCount();
		}

		return count;
	}

}
