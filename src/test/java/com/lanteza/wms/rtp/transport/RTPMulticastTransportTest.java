package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** RTP over multicast (job 8): an RTPPort sends through one RTPMulticastTransport, another receives, on the loopback interface. */
public class RTPMulticastTransportTest
{
	private static final String GROUP = "239.255.42.99";

	private final CountDownLatch opened = new CountDownLatch(2);
	private final CountDownLatch closed = new CountDownLatch(2);

	private RTPPort port(String inAddress, int inPort, String outAddress, int outPort)
	{
		return new RTPPort(inAddress, inPort, outAddress, outPort, true) {
			public synchronized void sessionOpened(IUDPTransportSession session) { super.sessionOpened(session); opened.countDown(); }
			public synchronized void sessionClosed(IUDPTransportSession session) { super.sessionClosed(session); closed.countDown(); }
		};
	}

	/** The transport as RTPPort.bind sets it up, with the multicast interface an application names set to loopback. */
	private static RTPMulticastTransport transport() throws Exception
	{
		RTPMulticastTransport transport = new RTPMulticastTransport();
		transport.setRTPContext(new RTPContext(null));
		transport.setMulticastInterfaceAddress(InetAddress.getByName("127.0.0.1"));
		return transport;
	}

	@Test
	public void rtpPacketsSentToTheGroupArriveInOrderAndAreCounted() throws Exception
	{
		int groupPort;
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			groupPort = probe.getLocalPort();
		}
		RTPUDPDatagramConfig config = new RTPUDPDatagramConfig();
		config.setMulticastInterfaceAddress("127.0.0.1");

		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		final CountDownLatch arrived = new CountDownLatch(3);
		RTPPort in = port(GROUP, groupPort, null, 0);
		in.setHandler((address, buf, offset, len) -> { received.write(buf, offset, len); arrived.countDown(); });
		RTPTrack track = new RTPTrack("trackID=0");
		track.setStream(new RTPStream(new RTPContext(null), "s1"));
		RTPPort out = port(null, 0, GROUP, groupPort);
		out.setTrack(track);

		RTPMulticastTransport receiver = transport();
		RTPMulticastTransport sender = transport();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		try
		{
			InetSocketAddress inAddress = receiver.bind(config, in, GROUP, groupPort, null, 0, 1);
			InetSocketAddress outAddress = sender.bind(config, out, null, 0, GROUP, groupPort, 2);
			assertTrue(opened.await(5, TimeUnit.SECONDS));
			for (int seq = 1; seq <= 3; seq++)
			{
				byte[] rtp = {(byte)0x80, 96, 0, (byte)seq, 0, 0, 0x0b, (byte)(0xb8 * seq), 0x12, 0x34, 0x56, 0x78, 0x65, (byte)seq, (byte)seq};
				sent.write(rtp, 0, rtp.length);
				out.sendResponse(rtp);
			}
			assertTrue(arrived.await(5, TimeUnit.SECONDS));
			for (int i = 0; i < 100 && receiver.getReceivedPacketCount(inAddress) < 3; i++)
				Thread.sleep(10); // counted just after the handler returns
			assertEquals(3, sender.getSentPacketCount(outAddress));
			assertEquals(3, receiver.getReceivedPacketCount(inAddress));
		}
		finally
		{
			receiver.unbindAll();
			sender.unbindAll();
		}
		assertTrue(closed.await(5, TimeUnit.SECONDS));
		assertArrayEquals(sent.toByteArray(), received.toByteArray());
	}
}
