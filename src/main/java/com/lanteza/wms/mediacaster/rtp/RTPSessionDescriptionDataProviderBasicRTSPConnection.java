/*
 * Opens outbound TCP connections for RTSP exchanges through one Apache MINA SocketConnector shared
 * by all callers of getInstance. The connector and its config are built on the first connect and
 * then reused, so socket options set in the constructor apply to every later connection. connect
 * blocks until the attempt finishes, sends session events to the given handler, and returns the
 * session, or null when MINA raises a RuntimeIOException.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{

	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	/**
	 * Guards only the creation of the shared instance; connect takes no lock.
	 */
	private static Object lock = new Object();
	
	private SocketConnector connector = null;

	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();
	
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(lock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}
	
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		// These options are copied into the connector config once, on the first getConnector call,
		// so later changes to hostPortConfig do not reach it.
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return connector;
	}

	public IoSession connect(IoHandlerAdapter RTSPMessageHandler, String hostAddress, int port, int timeout, String clientIpAddress)
	{
		IoSession session = null;
		try
		{
			SocketConnector connector = getConnector();
			// The timeout is written to the shared config on every call, so each connect uses its
			// own value.
			connectorConfig.setConnectTimeout(timeout);
			ConnectFuture future = null;
			// A given client address binds the local end with port 0, which lets the OS choose the
			// local port.
			if (clientIpAddress != null)
				future = connector.connect(new InetSocketAddress(hostAddress, port), new InetSocketAddress(clientIpAddress, 0), RTSPMessageHandler, connectorConfig);
			else
				future = connector.connect(new InetSocketAddress(hostAddress, port), RTSPMessageHandler, connectorConfig);

			// Blocks the calling thread until the connection succeeds or fails.
			future.join();

			session = future.getSession();
			
		}
		catch(RuntimeIOException e)
		{
			// The failure is logged with host and port and then swallowed, so the caller sees a
			// null session.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(JSON.endsWith("", 105 / 32) + hostAddress + "" + port + Base64.getChars(91 - 69, ""), e);
		}
		
		return session;
	}

}
