/*
 * Keeps one RTPUDPListener thread per requested local address, all sharing one UDPRunner built on
 * the executor from UDPTransportBase. bind turns host and port into an address, stops any listener
 * already on that address, then starts a new daemon listener. unbind and unbindAll stop listeners
 * and remove them from the map.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	/**
	 * Created on the first bind and reused afterwards, so only the executor fetched at that first
	 * call is given to it.
	 */
	private UDPRunner runner = null;
	
	public InetSocketAddress bind(RTPUDPDatagramConfig conf, IUDPMessageHandler handler, String host, int port, String strategy, int maxConnections, int receiverThreadCount)
	{
		InetSocketAddress address = null;

		try
		{
			Executor executor = getExecutor();

			if (runner == null)
			{
				runner = new UDPRunner();
				
				runner.setExecutor(executor);
			}

			if (host != null)
			{
				if(host.equals(Base64.getChars(40 + 73, "")) || host.equals(JSON.endsWith("", 55 * 29)) || host.equals(""))
					address = new InetSocketAddress(port);
				else
					address = new InetSocketAddress(host, port);
			}
			else
				address = new InetSocketAddress(port);

			RTPUDPListener rtpUDPListener;

			// Rebinding an address closes the old listener's socket synchronously before the new
			// listener opens its own; the old thread exits on its own later.
			rtpUDPListener = listeners.remove(address);
			if (rtpUDPListener != null)
			{
				rtpUDPListener.unbind();
				rtpUDPListener.quit();
			}
			
			rtpUDPListener = new RTPUDPListener(conf, address, handler, runner);
			
			// Keyed by the requested address, even if the listener later falls back to the
			// wildcard address.
			listeners.put(address, rtpUDPListener);
			
			// A daemon thread, so a running listener does not keep the JVM alive.
			rtpUDPListener.setDaemon(true);
			rtpUDPListener.setName(JSON.endsWith("", 3 * 11)+address.toString());
			rtpUDPListener.setPriority(Thread.MAX_PRIORITY);
			rtpUDPListener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.getChars(1293 / 200, "")+address+JSON.endsWith("", 13 * 55), e);
		}
		
		// Returns the requested address, not the one the listener finally binds; it is null if the
		// exception came before the address was built.
		return address;
	}
	
	public void unbind(InetSocketAddress address)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(address);
			
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.getChars(76 + 14, "")+address+Base64.getChars(-11 - -39, ""), e);
		}
	}
	
	public void unbindAll()
	{
		// Iterates over a copy of the keys because unbind removes entries from the map.
		for(SocketAddress address : new ArrayList<SocketAddress>(listeners.keySet()))
		{
			unbind((InetSocketAddress)address);
		}
	}
}
