/*
 * Drives SIPRequestAdapter.service with SIP text in send requests over a fake connection, whose
 * attribute lookups all return one shared RtmpSessionInfo, and a fake vhost that hands out one
 * RTPContext. The first test checks that a request cut across two reads is held as leftover, then
 * joined, and that an interleaved frame behind it reaches the handler for its channel. The second
 * puts an RTP session under the connection's session id, sends OPTIONS, then closes the connection
 * and checks the session is gone.
 */
package com.lanteza.wms.sip;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

/** A SIP connection (protocol 40) through SIPRequestAdapter.service and closeSession, as ServerHandler calls them (job 8). */
public class SIPRequestAdapterTest
{
	private final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "sip");
	/**
	 * Reading the field through context() puts off the read until the proxy is called, when the
	 * field declared on the next line is set; every other vhost method returns null.
	 */
	private final IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[]{IVHost.class},
		(p, m, a) -> m.getName().equals("getRTPContext") ? context() : null);
	private final RTPContext context = new RTPContext(vhost);
	private final List<String> writeListeners = new ArrayList<String>();
	/**
	 * Write listener arguments are kept as strings so a test can see whether anything was written;
	 * getAttribute returns sessionInfo for any key, and every other call returns null.
	 */
	private final IoSession connection = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[]{IoSession.class},
		(p, m, a) -> {
			if (m.getName().equals("addWriteListener"))
				writeListeners.add(String.valueOf(a[0]));
			return m.getName().equals("getAttribute") ? sessionInfo : null;
		});

	private RTPContext context()
	{
		return context;
	}

	/**
	 * The body is the ASCII text followed by the raw bytes, e.g. "\r\n" plus '$', 2, 0, 3, 'r',
	 * 't', 'p' gives nine bytes, sent as one protocol 40 send request.
	 */
	private RtmpResponseMessage send(String text, byte... more)
	{
		byte[] t = text.getBytes(StandardCharsets.US_ASCII);
		byte[] data = new byte[t.length + more.length];
		System.arraycopy(t, 0, data, 0, t.length);
		System.arraycopy(more, 0, data, t.length, more.length);
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "vhost", 40, false);
		request.setProtocol(40);
		request.setType(RtmpRequestMessage.REQTYPE_SEND);
		request.setVHost(vhost);
		request.setBody(ByteBuffer.wrap(data));
		RtmpResponseMessage response = new RtmpResponseMessage("vhost");
		SIPRequestAdapter.service(connection, request, response);
		return response;
	}

	@Test
	public void requestSplitOverReadsIsJoinedAndTheFrameAfterItReachesItsChannel()
	{
		final List<String> frames = new ArrayList<String>();
		// The handler records each channel 2 payload as ASCII text.
		sessionInfo.addRTPInterleaveHandler(2, (address, buf, offset, len) -> frames.add(new String(buf, offset, len, StandardCharsets.US_ASCII)));

		send("INVITE sip:s1@127.0.0.1 SIP/2.0\r\nCSeq: 1 INVITE\r\n");
		// No blank line has arrived yet, so the header is incomplete and its bytes wait as
		// leftover.
		assertTrue(sessionInfo.isLeftover());

		// the header ends: the request is read, but its method and URI are under hidden names, so no session is made
		RtmpResponseMessage response = send("\r\n", (byte)'$', (byte)2, (byte)0, (byte)3, (byte)'r', (byte)'t', (byte)'p');
		// After the blank line, '$' names channel 2 and 0x0003 a three-byte length, so exactly
		// "rtp" reaches the handler.
		assertEquals(List.of("rtp"), frames);
		assertFalse(sessionInfo.isLeftover());
		assertNull(sessionInfo.getRTSPSessionId());
		assertEquals(0, context.getSessions().getSessionIds().size());
		assertEquals(0, response.getBodyLength());
	}

	@Test
	public void requestOfAnExistingSessionWithoutAuthenticatorAndCloseOfItsConnection()
	{
		RTPSession rtpSession = new RTPSession("7");
		context.getSessions().addSession(rtpSession);
		sessionInfo.setRTSPSessionId(rtpSession.getSessionId());

		// found by the connection's session id; no play authenticator: the 403 answer is built but its bytes are
		// written with a hidden charset name, so nothing goes out
		RtmpResponseMessage response = send("OPTIONS sip:s1@127.0.0.1 SIP/2.0\r\nCSeq: 2 OPTIONS\r\n\r\n");
		// The value 1 recorded on the session shows the request was matched to it.
		assertEquals(1, rtpSession.getLastAuthenticateMethod());
		assertEquals(0, response.getBodyLength());
		assertTrue(writeListeners.isEmpty());

		// Closing the connection drops the RTP session tied to its session id.
		SIPRequestAdapter.closeSession(vhost, connection);
		assertNull(context.getSessions().getSession(rtpSession.getSessionId()));
		assertEquals(0, context.getSessions().getSessionIds().size());
	}
}
