/*
 * Opens outgoing unicast UDP connections over a fixed-size array of MINA DatagramConnectors, which
 * are created as needed. connect chooses a connector under the shared lock, connects and waits for
 * completion, then records the connection and raises the per-connector and total counts.
 * disconnect lowers those counts and closes the session. init must run first, because it creates
 * the arrays and takes the executor from the VHost's transport thread pool.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Outgoing unicast UDP connections over a small pool of shared MINA datagram connectors.
 */
public class UnicastOutgoing implements IUDPTransportOutgoing
{
	public static int MINCONNECTIONS = 20;

	private DatagramConnector[] connectors = null;
	/**
	 * counts[i] is the number of open connections on connectors[i]. It is guarded by lock, as are
	 * connections and connectionCount.
	 */
	private int[] counts = null;
	private Executor executor = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;

	public void init(int connectorCount, IVHost vhost)
	{
		this.connectors = new DatagramConnector[connectorCount];
		this.counts = new int[connectorCount];
		this.executor = vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Fills the connectors in index order up to MINCONNECTIONS each, creating the next one when it
	 * is reached, and after that picks the lowest count. With 2 connectors, connections 1 to 20
	 * use connector 0 and 21 to 40 use connector 1. The 41st goes to the connector with the lowest
	 * count, and a tie keeps the lower index.
	 */
	private final int selectConnector()
	{
		int cindex = 0;
		int lowconn = Integer.MAX_VALUE;
		for (int c = 0; c < connectors.length; c++)
		{
			if (connectors[c] == null)
			{
				connectors[c] = new DatagramConnector(executor);
				return c;
			}
			if (counts[c] < MINCONNECTIONS)
				return c;
			if (counts[c] < lowconn)
			{
				lowconn = counts[c];
				cindex = c;
			}
		}
		return cindex;
	}

	@Override
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String host, int port)
	{
		UnicastOutgoingConnection conn = null;
		try
		{
			synchronized (lock)
			{
				int cindex = selectConnector();
				InetSocketAddress remoteAddress = new InetSocketAddress(host, port);

				DatagramConnectorConfig cfg = new DatagramConnectorConfig();
				// MANUAL means MINA adds no thread pool filter of its own for this session.
				cfg.setThreadModel(ThreadModel.MANUAL);
				IoSessionConfig sessionConfig = cfg.getSessionConfig();
				// The caller's socket settings are applied only when a config is given and the
				// session config is a datagram one.
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig) sessionConfig);

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, null, null);
				ConnectFuture connectFuture = connectors[cindex].connect(remoteAddress, null, handlerAdapter, cfg);
				// Waits for the connect while holding lock, so other connect, disconnect and
				// getConnectionCount calls wait too.
				connectFuture.join();

				conn = new UnicastOutgoingConnection(this, connectors[cindex], cindex, handlerAdapter, connectFuture);
				connections.add(conn);
				// Counts are raised only after a successful connect, so the exception path below
				// leaves them unchanged.
				counts[cindex]++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			// On any failure, the error is logged and null is returned.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.connect: " + host + ":" + port, e);
		}
		return conn;
	}

	@Override
	public void disconnect(IUDPTransportOutgoingConnection iconn)
	{
		UnicastOutgoingConnection conn = null;
		synchronized (lock)
		{
			// Only a connection this transport still holds is counted down, so a second disconnect
			// of the same connection changes nothing.
			if (iconn instanceof UnicastOutgoingConnection && connections.remove(iconn))
			{
				conn = (UnicastOutgoingConnection) iconn;
				counts[conn.connectorIndex]--;
				connectionCount--;
			}
		}
		if (conn != null)
		{
			// The close happens outside the transport lock, under the connection's own monitor.
			// isOpen is cleared first, and errors from closing are ignored.
			synchronized (conn)
			{
				conn.isOpen = false;
				try
				{
					IoSession session = conn.connectFuture.getSession();
					if (session != null)
						session.close();
				}
				catch (Exception e)
				{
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
