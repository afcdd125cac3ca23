/*
 * Exercises a VHost's outgoing RTMP connection path and NetConnectionAdapter against one VHost,
 * started once for the class and stopped after it. One test asks for a secure connection whose key
 * store file does not exist and checks that no session comes back. Another pushes a connection's
 * received byte count past the acknowledgement threshold and compares the bytes written to the
 * response with an exact acknowledgement. A third checks that NetConnectionSessionHandler drains
 * requests queued behind null entries in the session's message queue.
 */
package com.lanteza.wms.netconnection;

import static org.junit.Assert.*;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerTestSupport;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Outgoing RTMP connections of a VHost (NetConnection, as the live repeater's edge opens them) through the
 * VHost's NetConnectionConnection, and what NetConnectionAdapter answers on them.
 */
public class NetConnectionConnectionTest
{
	private static final String VHOST = "ncvhost";
	/**
	 * Shared by all tests: set once before the class, used for its NetConnectionConnection and
	 * returned by the proxied application instance.
	 */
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
		// Points at a file in the temp directory that the test never creates, so loading the key
		// store fails.
		sslConfig.setKeyStorePath(new File(System.getProperty("java.io.tmpdir"), "ncvhost-missing.jks").getPath());
		sslConfig.setKeyStorePass("password");
		// Port 0 lets the system pick a free loopback port; the socket only listens and never
		// speaks TLS, so any session returned would be a plain one.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			// the server accepts plain TCP; each try sets up SSL again and, failing, connects nothing
			for (int i = 0; i < 2; i++)
			{
				IoSession session = vhost.getNetConnectionConnection().connect(null, "127.0.0.1", server.getLocalPort(), true, sslConfig, 2000, new IoHandlerAdapter());
				// Closing before the assertion keeps a wrongly opened session from staying open
				// into later tests.
				if (session != null)
					session.close();
				assertNull(session);
			}
		}
	}

	@Test
	public void bytesPastTheConfirmThresholdAreAcknowledgedWithTheirCount() throws Exception
	{
		NetConnection nc = new NetConnection(null, 1)
		{
			@Override
			public int getIdleFrequency()
			{
				return 0;
			}
		};
		// Handshake state 2 makes service read the body as RTMP chunks rather than as handshake
		// bytes.
		nc.setHandshake(2);
		// Puts the received count right at the threshold, so the chunk bytes read next push it
		// past and trigger an acknowledgement.
		nc.incrementTotalInBytes((int)NetConnection.CONFIRM_BYTESRECEIVED);
		// the server's acknowledgement of 1000 bytes: one message on chunk stream 3
		byte[] message = ServerTestSupport.chunks(3, new byte[]{0, 0, 3, (byte)0xE8});
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(message));
		request.setContentLength(message.length);
		RtmpResponseMessage response = new RtmpResponseMessage("ncnovhost");
		NetConnectionAdapter.service(nc, request, response);

		// The acknowledged count is the total received: the threshold plus every byte of the
		// chunked message.
		long bytesIn = NetConnection.CONFIRM_BYTESRECEIVED + message.length;
		// An RTMP chunk: basic header 2 (format 0, chunk stream 2), zero timestamp, length 4, type
		// 3 (Acknowledgement), message stream 0, then the count big-endian; each shift and cast
		// keeps one byte.
		byte[] ack = new byte[]{2, 0, 0, 0, 0, 0, 4, 3, 0, 0, 0, 0, (byte)(bytesIn >> 24), (byte)(bytesIn >> 16), (byte)(bytesIn >> 8), (byte)bytesIn};
		ByteBuffer out = response.getBody();
		assertNotNull(out);
		// Copies only the bytes still readable, so any extra bytes before or after the
		// acknowledgement fail the comparison.
		byte[] written = new byte[out.remaining()];
		out.get(written);
		assertArrayEquals(ack, written);
	}

	@Test
	public void messagesQueuedBehindTwoIdleMarkersAreHandled() throws Exception
	{
		// Answers getVHost with the shared VHost and null for every other method.
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(),
			new Class<?>[]{IApplicationInstance.class}, (p, m, a) -> m.getName().equals("getVHost") ? vhost : null);
		NetConnection nc = new NetConnection(appInstance, 1);
		nc.setHandshake(2);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "rtmp");
		sessionInfo.setProtocol(1);
		IoSession session = ServerTestSupport.session(sessionInfo);
		NetConnectionSessionHandler handler = new NetConnectionSessionHandler(nc);

		// A null entry acts as an idle marker, with a real request waiting behind it.
		sessionInfo.addMessageQueue(null);
		sessionInfo.addMessageQueue(new RtmpRequestMessage());
		handler.sessionIdle(session, IdleStatus.BOTH_IDLE);
		assertTrue(sessionInfo.isMessageQueueEmpty());

		sessionInfo.addMessageQueue(null);
		sessionInfo.addMessageQueue(null);
		sessionInfo.addMessageQueue(new RtmpRequestMessage());
		handler.messageReceived(session, new RtmpRequestMessage());
		assertTrue(sessionInfo.isMessageQueueEmpty());
		// No handler is left counted as running once the call returns.
		assertEquals(0, sessionInfo.getInHandler());
	}
}
