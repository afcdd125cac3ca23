package com.lanteza.wms.request;

import static org.junit.Assert.*;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerTestSupport;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Arrays;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 2: RTMP requests as ServerHandler hands them to RTMPRequestAdapter (behind the licence check of
 * ServerHandler.processMessage): a session opens a client, the client's C0/C1 gets S0/S1/S2.
 */
public class RTMPRequestAdapterTest
{
	private static final String VHOST = "rtmpvhost";

	@BeforeClass
	public static void startVHost() throws Exception
	{
		ServerTestSupport.startVHost(VHOST);
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		ServerTestSupport.stopServer();
	}

	private static RtmpResponseMessage service(RtmpSessionInfo sessionInfo, int type, int clientId, byte[] data)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, VHOST, 1, false);
		request.setType(type);
		request.setClientId(clientId);
		if (data != null)
		{
			request.setHeaderLength(0);
			request.setContentLength(data.length);
			request.setBody(ByteBuffer.wrap(data));
		}
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(request, response);
		return response;
	}

	@Test
	public void openCreatesClientAndHandshakeStartsWithoutAnswerStream()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		sessionInfo.setHostPort(new HostPort());
		int clientId = service(sessionInfo, RtmpRequestMessage.REQTYPE_OPEN, -1, null).getClientId();
		Client client = (Client)VHostSingleton.getInstance(VHOST).getClient(clientId);
		assertNotNull(client);

		// part of C0/C1 is kept until all 1537 bytes are there
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		service(sessionInfo, RtmpRequestMessage.REQTYPE_SEND, clientId, Arrays.copyOf(c0c1, 1000));
		assertEquals(0, client.getHandshake());
		// the rest completes C1: the handshake moves on; the answer goes to the VHost's response stream,
		// whose class name (a VHost setting, default hidden) names no class, so no answer is written
		RtmpResponseMessage response = service(sessionInfo, RtmpRequestMessage.REQTYPE_SEND, clientId, Arrays.copyOfRange(c0c1, 1000, 1537));
		assertEquals(1, client.getHandshake());
		assertEquals(0, response.getBodyLength());
	}

	@Test
	public void requestDataQueuedForTheClientIsWorkedThroughOnTheThreadPool() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		sessionInfo.setHostPort(new HostPort());
		int clientId = service(sessionInfo, RtmpRequestMessage.REQTYPE_OPEN, -1, null).getClientId();
		Client client = (Client)VHostSingleton.getInstance(VHOST).getClient(clientId);

		// a set chunk size message after the handshake, queued for the client's worker, which the VHost's thread pool runs
		byte[] setChunkSize = ServerTestSupport.chunks(1, new byte[] {0, 0, 0x10, 0});
		client.addRequestData(ByteBuffer.wrap(setChunkSize), setChunkSize.length, 0, null);
		for (int i = 0; i < 100 && client.getReceiveChunkSize() != 4096; i++)
			Thread.sleep(50);
		assertEquals(4096, client.getReceiveChunkSize());
		assertEquals(0, client.getRequestDataSize());
	}
}
