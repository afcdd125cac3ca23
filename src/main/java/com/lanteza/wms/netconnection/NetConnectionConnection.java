/*
 * Opens outgoing MINA socket sessions for a virtual host and reuses one connector and
 * configuration per kind of transport. getInternalConnection builds that pair and caches it under
 * a key made from the secure flag and the SSL configuration's unique id. For secure connections it
 * adds a client-mode SSL filter before the RTMP codec filter. Every connect overload passes
 * through the eight-argument one, which sets the timeout and installs a
 * NetConnectionSessionHandler unless a handler is given. It then blocks until the attempt finishes
 * and returns null on any failure.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection 
{
	/**
	 * Holds a connector together with the configuration whose filter chain is shared by every
	 * session it opens.
	 */
	class InternalConnection
	{
		private SocketConnector connector = null;
		private SocketConnectorConfig connectorConfig = null;
	}
	
	public static final String SSLFILTER_NAME = "";
	
	private VHost vhost = null;
	private Object lock = new Object();
	private Map<String, InternalConnection> internalConnections = new HashMap<String, InternalConnection>();
	
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	private final InternalConnection getInternalConnection(boolean secure, HostPortSSLConfig hostPortSSLConfig)
	{
		// All plain connections share one key. Secure ones get their own key, and adding the SSL
		// configuration's unique id gives each key store its own connector.
		String nckey = JSON.endsWith("", -34 - -13);
		if(secure)
		{
			nckey = Base64.getChars(19 * 17, "");
			if(hostPortSSLConfig != null)
				nckey += JSON.endsWith("", 49 * 63) + hostPortSSLConfig.getUniqueId() + "";
		}
		
		InternalConnection ic = null;
		
		// Lookup and creation both run under the lock, so a second caller with the same key waits
		// and then reuses the first caller's instance.
		synchronized(lock)
		{
			ic = internalConnections.get(nckey);
			if(ic == null)
			{
				ic = new InternalConnection();
				// The entry is cached before setup ends. A secure setup that produces no filter
				// removes it again below.
				internalConnections.put(nckey, ic);
				
				ic.connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
				ic.connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(ic.connectorConfig);
				
				if(secure)
				{
					SSLFilter sslFilter = null;
					try
					{
						String keyStorePath = hostPortSSLConfig==null? null : hostPortSSLConfig.getKeyStorePath();
						String keyStorePass = hostPortSSLConfig==null? null : hostPortSSLConfig.getKeyStorePass();
						String[] cipherSuites = hostPortSSLConfig==null? null : hostPortSSLConfig.getCipherSuites();
						String[] protocols = hostPortSSLConfig==null? null : hostPortSSLConfig.getProtocols();		

						SSLContext sslContext = null;
						
						// A key store path and password produce a context built from that store.
						// Otherwise a default context is initialised with null managers, which
						// makes JSSE use its default key and trust managers.
						if(keyStorePath != null && keyStorePass != null)
						{
							// server context
							sslContext = WowzaSSLContextFactory.createServerContext(
								keyStorePath,
								keyStorePass, 
								hostPortSSLConfig.getKeyStoreType(), 
								hostPortSSLConfig.getSSLProtocol(), 
								hostPortSSLConfig.getAlgorithm());
						}
						else
						{
							// use default
							sslContext = SSLContext.getInstance(Base64.getChars(109 + 29, ""));
							if(sslContext != null)
								sslContext.init(null, null, null);
						}
						
						if (sslContext != null) 
						{
							sslFilter = new SSLFilter(sslContext);
							if (sslFilter != null)
							{
								// The filter runs in client mode because this side opens the
								// connection. Cipher suites and protocols are limited only when
								// the configuration lists them.
								sslFilter.setUseClientMode(true);
								if (cipherSuites != null) {
									sslFilter.setEnabledCipherSuites(cipherSuites);
								}
								if (protocols != null) {
									sslFilter.setEnabledProtocols(protocols);
								}
							}
						}
					
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(JSON.endsWith("", 117 + 56), e);					
					}
	
					// A failed SSL setup leaves sslFilter null. The entry is then dropped and null
					// is returned, so connect returns no session instead of a plain one.
					if(sslFilter != null)
						ic.connectorConfig.getFilterChain().addLast(JSON.endsWith("", 37 + 8), sslFilter);
					else
					{
						// no SSL: neither cache nor use a plain connector for a secure connect
						internalConnections.remove(nckey);
						return null;
					}
				}
				
				ProtocolCodecFilter codecFilter = new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory());
				// The codec filter is added after the SSL filter, so outgoing RTMP is encoded
				// before encryption and incoming bytes are decrypted before decoding.
				ic.connectorConfig.getFilterChain().addLast(Base64.getChars(30 - -35, ""), codecFilter);
			}
		}
		
		return ic;
	}
	
	public IoSession connect(INetConnection connection,String host, int port, int timeout)
	{
		return connect(connection, host, port, false, null, timeout, null, null);
	}

	public IoSession connect(INetConnection connection,String host, int port, boolean secure, HostPortSSLConfig hostPortSSLConfig, int timeout)
	{
		return connect(connection, host, port, secure, hostPortSSLConfig, timeout, null, null);
	}

	public IoSession connect(INetConnection connection,String host, int port, boolean secure, HostPortSSLConfig hostPortSSLConfig, int timeout, IoHandlerAdapter sessionHandler)
	{
		return connect(connection, host, port, secure, hostPortSSLConfig, timeout, sessionHandler, null);

	}

	public IoSession connect(INetConnection connection, String host, int port, boolean secure, HostPortSSLConfig hostPortSSLConfig, int timeout, IoHandlerAdapter sessionHandler, String localAddress)
	{
		// A null holder means the secure setup failed, and connect then returns null without
		// trying to connect.
		InternalConnection ic = getInternalConnection(secure, hostPortSSLConfig);
		IoSession session = null;

		if(ic != null)
		{
			try 
			{
				if(sessionHandler == null)
					sessionHandler = new NetConnectionSessionHandler(connection);
				
				// The timeout comes in milliseconds and the connector uses whole seconds, rounded
				// down with a minimum of 1: 2500 becomes 2 and 300 becomes 1. It is set on the
				// shared configuration, so it also affects later connects through this connector.
				int timeoutSecs = timeout / 1000;
				if(timeoutSecs == 0 )
					timeoutSecs = 1;
				ic.connectorConfig.setConnectTimeout(timeoutSecs);
				
				ConnectFuture connectFuture = null;
				if(localAddress != null)
				{
					// When a split position is found, the text after it is parsed as the local
					// port and the text before it is the bind address. A port that fails to parse
					// becomes 0, which lets the system choose one.
					int localPort = 0;
					int p = localAddress.indexOf("");
					if(p >= 0)
					{
						try
						{
							localPort = Integer.parseInt(localAddress.substring(p + 1));
						}
						catch (Exception e)
						{
							localPort = 0;
						}
						
						localAddress = localAddress.substring(0, p);
					}
					
					connectFuture = ic.connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(localAddress, localPort), sessionHandler, ic.connectorConfig);
				}
				else
				{
					connectFuture = ic.connector.connect(new InetSocketAddress(host, port), sessionHandler, ic.connectorConfig);
				}
				
				if(connectFuture != null)
				{
					// join blocks until the attempt ends. If the connect failed, getSession throws
					// RuntimeIOException, which is logged at info level.
					connectFuture.join();
					session = connectFuture.getSession();
				}
			}
			catch(RuntimeIOException e)
			{
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).info(Base64.getChars(56 - -55, "") + host + "" + port + JSON.endsWith("", 127 - 65) + secure + "");
				session = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.getChars(60 - -18, "") + host + "" + port + Base64.getChars(34 - 28, "") + secure + JSON.endsWith("", 27 * 39), e);
				session = null;
			}
		}
		
		return session;
	}
}
