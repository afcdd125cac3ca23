/*
 * Lets several UDPTransportShared objects receive from one local socket address. bind finds or
 * creates a SharedPort for a string key of the address. On first use it binds a real transport to
 * it, multicast or unicast as shared.isMulticast() says, with the SharedPort as that transport's
 * handler. It then registers the caller's handler. Each datagram is then handed to every
 * registered handler through that handler's own runner. unbind removes the handler and unbinds the
 * transport once no handler is left.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{	
	/**
	 * Pairs a registered handler with its own UDPRunner on the caller's executor, so each handler
	 * is dispatched through its runner.
	 */
	class SharedHandler
	{
		UDPTransportShared shared = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared shared, IUDPMessageHandler handler, Executor executor)
		{
			super();
			this.shared = shared;
			this.handler = handler;
			this.runner.setExecutor(executor);
		}		
	}
	
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write array that handleMessage reads without the lock; it starts empty, so
		 * messages that arrive before any addHandler reach no one.
		 */
		private AtomicReference<SharedHandler[]> handlerSnapshot = new AtomicReference<SharedHandler[]>(new  SharedHandler[0]);
		private Object lock = new Object();
		
		@Override
		public void handleMessage(SocketAddress clientAddress, Object message)
		{
			// Taking the snapshot avoids the lock, so a handler added or removed during delivery
			// is seen from the next message on.
			SharedHandler[] handlers = handlerSnapshot.get();
			
			if(handlers != null)
			{
				for(int i=0; i<handlers.length; i++)
					handlers[i].runner.handleMessage(clientAddress, handlers[i].handler, message);
			}
		}
	
		/**
		 * Callers hold lock; the array is rebuilt from the map values after every change.
		 */
		private final void updateSnapshot()
		{
			SharedHandler[] handlers = this.handlers.values().toArray(new  SharedHandler[0]);
			handlerSnapshot.set(handlers);
		}
		
		public void addHandler(UDPTransportShared shared, IUDPMessageHandler handler, Executor executor)
		{
			synchronized(lock)
			{
				// Keyed by shared, so binding the same shared again replaces its earlier handler
				// and runner instead of adding a second entry.
				this.handlers.put(shared, new  SharedHandler(shared, handler, executor));
				updateSnapshot();
			}
		}
		
		public boolean isEmpty()
		{
			synchronized(lock)
			{
				return handlers.isEmpty();
			}
		}

		@Override
		public void write(byte[] buffer, int offset, int length, SocketAddress address)
		{
			// writes on the shared port are ignored
		}
		
		/**
		 * Returns null if shared was not registered; the snapshot is rebuilt either way.
		 */
		public SharedHandler removeHandler(UDPTransportShared shared)
		{
			SharedHandler handler = null;
			synchronized(lock)
			{
				handler = handlers.remove(shared);
				updateSnapshot();
			}
			return handler;
		}

		
		// Session events on the shared port are ignored
		@Override
		public void sessionClosed(IUDPTransportSession session) {}
		@Override
		public void sessionOpened(IUDPTransportSession session) {}
	}

	
	private UDPPortManager portManager = null;
	/**
	 * Guarded by the manager's lock; the key comes from NetworkUtils.socketAddressToUniqueStr.
	 */
	private Map<String, SharedPort> sharedPorts = new HashMap<String, SharedPort>();
	private Object lock = new Object();

	
	public UDPPortSharingManager()
	{}
	
	/**
	 * Must run before isPortAutoAssigned, which uses portManager.
	 */
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	public IUDPTransport getTransport(boolean multicast)
	{
		// Each call returns a new shared transport tied to this manager.
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, multicast);
		return transport;
	}
	
	public void bind(UDPTransportShared shared, InetSocketAddress address, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig datagramConfig)
	{
		SharedPort port = null;
		
		String sockKey = NetworkUtils.socketAddressToUniqueStr(address);
		
		synchronized(lock)
		{
			port = sharedPorts.get(sockKey);
			if(port == null)
			{
				port = new SharedPort();
				try 
				{
					if(shared.isMulticast())
						port.transport = new RTPMulticastTransport();
					else
						port.transport = new RTPUDPTransportMina();
					
					port.transport.copyContext(shared);	
					port.transport.bind(datagramConfig, port, address.getHostName(), address.getPort(), null, -1, 1);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(JSON.endsWith("", -36 - -8) + shared.getLoggingContextStr() + "" + (port != null) + Base64.getChars(253 / 64, "") + address.toString() + " ", e);
				}
				// the port is added even if the bind failed, so it is not created again
				sharedPorts.put(sockKey, port);
			}		
			// Registering under the manager lock means a concurrent unbind cannot drop this port
			// between the lookup and the add.
			port.addHandler(shared, handler, executor);
		}
		
		// Let the new handler know we have a session
		handler.sessionOpened(port);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.getChars(15 + 47, "") + shared.getLoggingContextStr() + "" + (port != null) + JSON.endsWith("", 19 * 3) + address.toString());
	}
	
	public void unbind(UDPTransportShared shared, InetSocketAddress address)
	{
		SharedPort port = null;
		SharedHandler handler = null;
		String sockKey = NetworkUtils.socketAddressToUniqueStr(address);
		
		synchronized(lock)
		{
			// An unknown address leaves port null, so nothing is removed, sessionClosed is skipped
			// and only the info line is logged.
			port = sharedPorts.get(sockKey);
			if(port != null)
			{
				handler = port.removeHandler(shared);
				// The transport is unbound only when the last handler leaves; the entry is removed
				// first, so a later bind creates a fresh port even if this unbind throws.
				if(port.isEmpty())
				{
					sharedPorts.remove(sockKey);
					try 
					{
						port.transport.unbind(address);
					}
					catch(Exception e) 
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.getChars(55 * 59, "") + shared.getLoggingContextStr() + "" + (port != null) + Base64.getChars(7 - 38, "") + address.toString() + " ", e);
					}
				}
			}
		}
		// sessionClosed runs outside the lock, with the SharedPort as the session, and only if
		// shared was registered on that port.
		if(handler != null)
			handler.handler.sessionClosed(port);
			
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.getChars(33 * 27, "") + shared.getLoggingContextStr() + "" + (port != null) + Base64.getChars(7 + 73, "") + address.toString());
	}
	
}
