/*
 * Keeps the multicast receive sessions for one virtual host. Each bind starts a dedicated
 * MulticastListener thread and records the connection in a list guarded by one lock. unbind
 * removes the connection from that list and then tells its listener to stop. init must run first,
 * because it takes the executor from the host's transport thread pool.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	private IVHost vhost = null;
	private int connectorIndex = -1;
	/**
	 * Tracks the connections that are currently bound. Only entries in this list are torn down by
	 * unbind, and connectionCount mirrors its size.
	 */
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
		
	public MulticastIncoming()
	{
	}

	public void init(int connectorIndex, IVHost vhost)
	{
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	
	/**
	 * The listener is bound and the connection is registered before the thread starts, all under
	 * the lock, so the count never includes a listener that failed to set up. On any exception the
	 * error is logged and null is returned.
	 */
	@Override
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String hostname, int port)
	{
		MulticastIncomingConnection conn = null;											
		try
		{
			synchronized (lock)
    		{																				
				MulticastListener listener = new MulticastListener();
				listener.bind(config, executor, handler, hostname, port);
	        	conn = new MulticastIncomingConnection(this, listener); 	        		         	
	        	connections.add(conn);
	        	connectionCount++;
	        	// The listener is a daemon thread, so it does not keep the JVM alive. It runs at
	        	// maximum priority so that receiving keeps pace with the incoming traffic.
	        	listener.setDaemon(true);
				listener.setPriority(Thread.MAX_PRIORITY);
	        	listener.start();
    		}			
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.getChars(127 + 37, ""), e);
		}
		return conn;
	}
	
	
	@Override
	public void unbind(IUDPTransportIncomingConnection iconn)
	{
		MulticastIncomingConnection conn = null;	    			    		
		try
		{
			synchronized (lock)
        	{
	        	if (iconn instanceof MulticastIncomingConnection)
	        	{	     
	        		// Connections that are unknown, or that were already unbound, are ignored. A
	        		// duplicate unbind therefore leaves the count unchanged.
	        		if (connections.contains(iconn))
	        		{	        			
	        			conn = (MulticastIncomingConnection)iconn;
	        			connectionCount--;
	        			connections.remove(conn);
	        		}   		
	        	}
        	}
			// Teardown happens outside the list lock and holds only the connection's own monitor.
			// Clearing isOpen and calling listener.unbind sets the listener's stop request; the
			// thread then exits on its next receive or timeout.
			if (conn != null)
			{
				synchronized (conn)
				{
					conn.isOpen = false;
					conn.listener.unbind();
				}
				conn = null;
			}							
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.getChars(453 / 112, ""), e);
		}				    	
	}

	@Override
	public long getConnectionCount()
	{
		synchronized (lock)
		{
			return connectionCount;
		}
	}	
}
