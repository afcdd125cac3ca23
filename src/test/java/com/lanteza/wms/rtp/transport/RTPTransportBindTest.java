/*
 * Tests the UDP transports used for RTP against real sockets on loopback. freePort supplies a port
 * that was just free, and handler supplies a message handler that counts down a latch. context
 * builds an RTPContext whose UDP transport manager returns a new MINA acceptor or connector on
 * each request. assertBindFailsWhilePortInUse is shared by the MINA and the shared transport
 * tests: a bind to a port that another socket holds must answer null, and once that socket closes,
 * a second bind to the same port must succeed and is then undone.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

/** Binding RTP transports to local UDP ports and receiving on them. */
public class RTPTransportBindTest
{
	/**
	 * Port 0 lets the system pick a free port; the socket is closed on return, so the test can
	 * bind that number.
	 */
	private static int freePort() throws Exception
	{
		try (DatagramSocket s = new DatagramSocket(0))
		{
			return s.getLocalPort();
		}
	}

	private static IUDPMessageHandler handler(final CountDownLatch received)
	{
		return new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession session) {}
			public void sessionClosed(IUDPTransportSession session) {}
			// Counts every message, whatever its address or content; the session callbacks do
			// nothing.
			public void handleMessage(SocketAddress address, Object msg) { received.countDown(); }
		};
	}

	@Test
	public void multicastListenerHandsPacketOnGroupPortToGroupHandler() throws Exception
	{
		int port = freePort();
		CountDownLatch received = new CountDownLatch(1);
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, null);
		listener.bind("239.255.42.1", handler(received));
		// As a daemon thread, the listener cannot keep the JVM running after the tests end.
		listener.setDaemon(true);
		listener.start();
		try (DatagramSocket sender = new DatagramSocket())
		{
			// The packet is sent by unicast to the loopback port, not to the group address.
			sender.send(new DatagramPacket(new byte[]{(byte)0x80, 96, 0, 1}, 4, InetAddress.getLoopbackAddress(), port));
			// await returns false if no message arrives within 3 s, which fails the test.
			assertTrue(received.await(3, TimeUnit.SECONDS));
		}
		finally
		{
			// quit is in finally, so the listener is stopped whether or not the message arrived.
			listener.quit();
		}
	}

	/** A context whose transport manager hands out plain acceptors and connectors (no virtual host). */
	private static RTPContext context()
	{
		final UDPTransportManager manager = new UDPTransportManager()
		{
			public UDPTransportUnicastAcceptor getNextAcceptor()
			{
				return new UDPTransportUnicastAcceptor() { public DatagramAcceptor getAcceptor() { return new DatagramAcceptor(null); } };
			}

			public UDPTransportUnicastConnector getNextConnector()
			{
				return new UDPTransportUnicastConnector() { public DatagramConnector getConnector() { return new DatagramConnector(null); } };
			}
		};
		// Only getUDPTransportManager is overridden; the null given to RTPContext and to the MINA
		// constructors is the only configuration these objects get.
		return new RTPContext(null) { public UDPTransportManager getUDPTransportManager() { return manager; } };
	}

	/** While another socket holds the port the bind answers null, and frees the port for a later bind. */
	private static void assertBindFailsWhilePortInUse(IUDPTransport transport, int direction) throws Exception
	{
		IUDPMessageHandler handler = handler(new CountDownLatch(1));
		DatagramSocket other = new DatagramSocket(0);
		int port = other.getLocalPort();
		try
		{
			// The holding socket is closed in finally, even if this assert fails.
			assertNull(transport.bind(null, handler, null, port, null, -1, direction));
		}
		finally
		{
			other.close();
		}
		// Binding the same port again after the other socket closes shows that the failed bind
		// left nothing holding the port.
		InetSocketAddress bound = transport.bind(null, handler, null, port, null, -1, direction);
		assertNotNull(bound);
		transport.unbind(bound);
	}

	@Test
	public void minaBindToPortInUseReturnsNullAndReleasesAddress() throws Exception
	{
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(context());
		// Directions 1 and 2 both go through the same check on one transport instance.
		for (int direction = 1; direction <= 2; direction++)
			assertBindFailsWhilePortInUse(transport, direction);
	}

	@Test
	public void sharedTransportBindToPortInUseReturnsNull() throws Exception
	{
		UDPTransportShared transport = new UDPTransportShared();
		// The sharing manager reports no port as auto-assigned; only direction 2 is checked for
		// this transport.
		transport.init(new UDPPortSharingManager() { public boolean isPortAutoAssigned(int port) { return false; } }, false);
		transport.setRTPContext(context());
		assertBindFailsWhilePortInUse(transport, 2);
	}
}
