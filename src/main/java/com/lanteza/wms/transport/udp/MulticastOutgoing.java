/*
 * Creates multicast send sessions for one virtual host and spreads them across a fixed number of
 * UDPSender slots created from the host's executor. connect picks a slot, opens and connects a
 * socket to the group, and records the connection with per-slot and total counts under one lock.
 * disconnect reverses those counts and closes the socket outside the lock. init must run before
 * connect, because the slot array is created there.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Each slot fills up to this many connections before the next slot is used.
	 */
	public static int MINCONNECTIONS = 20;
	
	/**
	 * A slot that pairs one shared UDPSender with the number of open connections assigned to it.
	 */
	class ConnectorHolder
	{		
		public int count = 0;
		public UDPSender sender = null;
		
		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}
	private int connectorCount = -1;
	private IVHost vhost = null;
	private Executor executor = null;
	private ConnectorHolder[] connectors = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;
		
	public MulticastOutgoing()
	{
	}

	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		this.connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	
	
	/**
	 * The caller must hold lock, because slots are created lazily here and the counts are read.
	 * Selection takes the first empty slot, which is then created, or the first slot below
	 * MINCONNECTIONS; if neither exists it takes the least-loaded slot. For example, counts [12,
	 * empty] give 0, [20, empty] give 1, and [20, 25, 21] give 0.
	 */
	private final int selectConnector()
	{
		int cindex = 0;
		int lowconn = Integer.MAX_VALUE;
		for(int c=0;c<connectors.length;c++)
		{
			if (connectors[c] == null)
			{
				connectors[c] = new ConnectorHolder(new UDPSender(executor));
				cindex = c;
				break;
			}
			else if (connectors[c].count < MINCONNECTIONS) 
			{ 
				cindex = c; 
				break; 
			}
			else if (connectors[c].count < lowconn) 
			{ 
				lowconn = connectors[c].count; 
				cindex = c; 
			}
		}
		return cindex;
	}
	
	
	@Override
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String host, int port)
	{
		MulticastSocket socket = null;
		MulticastOutgoingConnection conn = null;		
    	try
    	{        		        		       
    		synchronized (lock)
    		{
    			int cindex = selectConnector();
    			ConnectorHolder conholder = connectors[cindex];
    			
    			InetAddress Addr = InetAddress.getByName(host);
    			// The socket joins the group and is then connected to group:port, so datagrams
    			// sent without an address go to that group.
    			socket = new MulticastSocket(port);
    			socket.setTrafficClass(config.getTrafficClass());
    			socket.setReceiveBufferSize(config.getReceiveBufferSize());
    			socket.setSendBufferSize(config.getSendBufferSize());
    			socket.setReuseAddress(config.isReuseAddress());
    			socket.setSoTimeout(config.getMulticastTimeout());
    			socket.joinGroup(Addr);
    			socket.connect(Addr, port);

	        	// The slot count and the total are raised only after the socket is fully set up. A
	        	// failed connect therefore leaves the counts as they were.
	        	conn = new MulticastOutgoingConnection(this, socket, conholder.sender, cindex); 	        		         	
	        	connections.add(conn);
	        	conholder.count++;
	        	connectionCount++;
    		}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(Base64.getChars(48 - 15, ""), e);
    	};    	
    	// If setup failed after the socket was created, the socket is closed here so that it does
    	// not leak; the caller gets null.
    	if (conn == null)
    	{
    		if (socket != null)
    		{
    	    	try { socket.close(); } catch(Exception e) { }			
    			socket = null;
    		}
    	}
		return conn;
	}

	
	@Override
	public void disconnect(IUDPTransportOutgoingConnection iconn)
	{
		MulticastOutgoingConnection conn = null;    	
		MulticastSocket socket = null;
    	try
    	{
    		synchronized (lock)
    		{
	        	if (iconn instanceof MulticastOutgoingConnection)
	        	{
	        		// Only a registered connection changes the counts. Repeating a disconnect, or
	        		// passing a foreign connection, does nothing.
	        		if (connections.contains(iconn))
	        		{
	        			conn = (MulticastOutgoingConnection)iconn; 	        				        		
	        			int cindex = conn.connectorIndex;
	        			connectors[cindex].count--;     // Decrease the number of connections          	        			    		
	        			connectionCount--;
	        			socket = conn.socket;
	        			connections.remove(conn);        		
	        		}
	        	}
    		}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.endsWith("", 32 + 37), e);
    	}
    	if (conn != null)
    	{		
    		// Holding the connection's monitor, which its send methods also take, lets a send that
    		// is in progress finish before isOpen is cleared and the socket closed. Any later send
    		// is skipped.
    		synchronized (conn)
    		{
    			conn.isOpen = false;
    			if (socket != null)
    			{
	    	    	try { socket.close(); } catch(Exception e) { }			
    				socket = null;
    			}
    		} 		            		          			        		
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
