/*
 * Binds incoming unicast UDP listeners onto a fixed pool of MINA DatagramAcceptors sized by init,
 * spreading listeners across them. bind picks an acceptor with findConnectorIndex and builds a
 * per-bind config that passes events to the vhost transport executor. It tries the proposed
 * address and then the wildcard address on the same port. It records a UnicastIncomingConnection
 * that remembers its acceptor index. unbind reverses the counts and unbinds outside the lock. The
 * slots, counts and connection list are guarded by lock. init must run before bind.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Holds a datagram acceptor and the number of connections bound to it.
	 */
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			super();
			this.acceptor = acceptor;
		}		
	}
	
	
	// Connections per acceptor before the next acceptor is used
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int maxConnectors = -1;
	/**
	 * Slots are filled lazily by findConnectorIndex and are never cleared, so an acceptor whose
	 * count drops to zero is reused by later binds.
	 */
	private ConnectorHolder[] connectors = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	/**
	 * Incremented once per recorded bind and decremented once per accepted unbind.
	 */
	private long connectionCount = 0;
	
	public UnicastIncoming()
	{}
	
	public void init(int maxConnectors, IVHost vhost)
	{
		this.maxConnectors = maxConnectors;
		connectors = new ConnectorHolder[maxConnectors];
		this.vhost = vhost;
		executor =  this.vhost.getTransportThreadPool().getExecutor();
	}
	
	
	/**
	 * Finds the index of an acceptor to bind to, creating one
	 * in the first free slot if needed.
	 * If all acceptors are in use and have reached MINCONNECTIONS,
	 * the one with the least load is returned.
	 * @return index of the acceptor to use
	 */
	private final int findConnectorIndex()
	{
		// Caller holds lock. Example with MINCONNECTIONS 20 and no free slot: counts 25, 21, 30
		// give index 1. With counts 20 and null, slot 0 is full, so slot 1 gets a new acceptor.
		// Ties keep the earlier index because the comparison is strict.
		int leastIndex = 0;
		int leastCount = Integer.MAX_VALUE;
		
		for(int i=0; i<connectors.length; i++)
		{
			if(connectors[i] == null)
			{
				// created connection 
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				leastIndex = i; 
				break;		
			}
			else if(connectors[i].count < MINCONNECTIONS)
			{
				leastIndex = i;
				break;
			}
			else if(connectors[i].count < leastCount)
			{
				// keep least connection as fallback
				leastCount = connectors[i].count;
				leastIndex = i; 
			}
		}
		
		return leastIndex;
	}

	@Override
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String proposedAddress, int proposedPort)
	{
		UnicastIncomingConnection acceptor = null;
		try {
			
			synchronized(lock)
			{
				int bindIndex = findConnectorIndex();
				ConnectorHolder connectorHolder = connectors[bindIndex];
				
				InetSocketAddress bindAddress = null;
				if(proposedAddress == null)
					bindAddress = new InetSocketAddress(proposedPort);
				else
					bindAddress = new InetSocketAddress(proposedAddress, proposedPort);
			
				DatagramAcceptorConfig config = new DatagramAcceptorConfig();
				// MANUAL leaves MINA without its own thread pool, so the ExecutorFilter added
				// below is what moves events onto the executor.
				config.setThreadModel(ThreadModel.MANUAL);
				// Handle incoming connections on an extra service executor
				config.getFilterChain().addLast(Base64.getChars(566 / 188, ""), new ExecutorFilter(new ExecutorExecutor(executor)));

				IoSessionConfig sessionConfig = config.getSessionConfig();
				// datagramConfig is optional; socket options are applied only when the session
				// config is datagram-specific.
				if(datagramConfig != null && sessionConfig instanceof DatagramSessionConfig) 
				{
					datagramConfig.configureSessionConfig((DatagramSessionConfig) sessionConfig);
				}

				// The adapter carries the bind address, so it is rebuilt on retry to hold the
				// address actually bound.
				RTPUDPHandler adapter = new RTPUDPHandler(messageHandler, bindAddress, null);
				
				boolean bindSuccess = false;
				String errorStr = JSON.endsWith("", 63 + 115);

				try 
				{
					connectorHolder.acceptor.bind(bindAddress, adapter, config);
					bindSuccess = true;
				}
				catch(Exception e)
				{
					errorStr = e.toString();
				}
				// getAddress() is null only for an unresolved host name, so the same-port wildcard
				// retry runs after any failed first bind except that case.
				if(bindSuccess == false && bindAddress.getAddress() != null)
				{
					bindAddress = new InetSocketAddress(bindAddress.getPort());					
					adapter = new RTPUDPHandler(messageHandler, bindAddress, null);
					try 
					{
						connectorHolder.acceptor.bind(bindAddress, adapter, config);
						bindSuccess = true;
					}
					catch(Exception e)
					{
						errorStr = e.toString();
					}
				}

				if(bindSuccess)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.getChars(-43 + 118, "") + bindAddress.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.getChars(-25 - 24, "") + bindAddress.toString() + JSON.endsWith("", 44 - 56) + errorStr);
				}

			
				// A connection is recorded and counted even when both bind attempts failed; the
				// result is null only if an exception escapes elsewhere in this block.
				acceptor = new UnicastIncomingConnection(this, connectorHolder.acceptor, bindIndex, adapter);
				
				connections.add(acceptor);
				++connectorHolder.count;
				++connectionCount;
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.endsWith("", 10 - -23), e);
		}

		return acceptor;
	}
	
	@Override
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection acceptor = null;
		try {
			synchronized(lock)
			{
				// Connections not made here, or already unbound, are ignored, so a second unbind
				// does not decrement the counts twice.
				if(connection instanceof UnicastIncomingConnection && connections.contains(connection))
				{
				    acceptor = (UnicastIncomingConnection)connection;
					int bindIndex = acceptor.connectorIndex;					
					--connectors[bindIndex].count;
					--connectionCount;					
					connections.remove(acceptor);
				}
			}
			
			if(acceptor != null)
			{
				// The socket work happens outside the manager lock, locked on the connection, so
				// other binds are not blocked meanwhile.
				synchronized (acceptor) 
				{
					acceptor.handlerAdapter.unbind();
					acceptor.acceptor.unbind(acceptor.getAddress());
				}				
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.endsWith("", 31 - -59), e);
		}
	}

	@Override
	public long getConnectionCount()
	{
		// The lock gives a consistent read of the 64-bit count, which Java does not guarantee for
		// a plain non-volatile long.
		synchronized(lock)
		{
			return connectionCount;
		}
	}

}
