package com.lanteza.wms.netconnection;

import static org.junit.Assert.*;

import com.lanteza.wms.server.ServerTestSupport;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Outgoing RTMP connections of a VHost (NetConnection, as the live repeater's edge opens them) through the
 * VHost's NetConnectionConnection.
 */
public class NetConnectionConnectionTest
{
	private static final String VHOST = "ncvhost";
	private static VHost vhost = null;

	@BeforeClass
	public static void startVHost() throws Exception
	{
		vhost = (VHost)ServerTestSupport.startVHost(VHOST);
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		ServerTestSupport.stopServer();
	}

	@Test
	public void secureConnectWhoseKeyStoreCannotBeLoadedOpensNoPlainConnection() throws Exception
	{
		HostPortSSLConfig sslConfig = new HostPortSSLConfig();
		sslConfig.setKeyStorePath(new File(System.getProperty("java.io.tmpdir"), "ncvhost-missing.jks").getPath());
		sslConfig.setKeyStorePass("password");
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			// the server accepts plain TCP; each try sets up SSL again and, failing, connects nothing
			for (int i = 0; i < 2; i++)
			{
				IoSession session = vhost.getNetConnectionConnection().connect(null, "127.0.0.1", server.getLocalPort(), true, sslConfig, 2000, new IoHandlerAdapter());
				if (session != null)
					session.close();
				assertNull(session);
			}
		}
	}
}
