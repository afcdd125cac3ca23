/*
 * Drives RTSPRequestAdapter.service with the two halves of an RTSP-over-HTTP tunnel, using proxies
 * for the virtual host and for both network connections. The virtual host proxy returns the test's
 * RTPContext and a request validator that records each RTSP request it is given. Each connection
 * proxy returns its own session info for any attribute and records itself when it is closed. send
 * wraps a body in a send request for the given connection and protocol. One test shows that
 * unpaired GET and POST connections are closed; the other pairs them through a tunneling session
 * and follows base64 POST data to the GET side.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

/** RTSP over HTTP: the GET (38) and POST (39) connections as the HTTP side hands them to RTSPRequestAdapter (job 8). */
public class RTSPTunnelingTest
{
	private final List<RTSPRequestMessage> validated = new ArrayList<RTSPRequestMessage>();
	private final List<IoSession> closed = new ArrayList<IoSession>();
	/**
	 * The handler calls context() at call time, so the context field, which is set after vhost, is
	 * in place before any call; every other method answers null.
	 */
	private final IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[]{IVHost.class},
		(p, m, a) -> m.getName().equals("getRTPContext") ? context() : m.getName().equals("getRTSPRequestValidator") ? (IVHostRTSPRequestValidator)validated::add : null);
	private final RTPContext context = new RTPContext(vhost);
	private final RtmpSessionInfo getInfo = new RtmpSessionInfo(false, "http");
	private final RtmpSessionInfo postInfo = new RtmpSessionInfo(false, "http");
	private final IoSession getConnection = connection(getInfo);
	private final IoSession postConnection = connection(postInfo);

	private RTPContext context()
	{
		return context;
	}

	private IoSession connection(final RtmpSessionInfo info)
	{
		return (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[]{IoSession.class}, (p, m, a) -> {
			// Object methods get identity equals and hashCode, so the assertEquals on the closed
			// list compares connections by identity; toString answers "connection".
			if (m.getDeclaringClass() == Object.class)
				return m.getName().equals("hashCode") ? System.identityHashCode(p) : m.getName().equals("equals") ? p == a[0] : "connection";
			if (m.getName().equals("close"))
				closed.add((IoSession)p);
			// Any attribute name returns this connection's session info; the remote address is
			// fixed, and all other methods answer null.
			return m.getName().equals("getAttribute") ? info : m.getName().equals("getRemoteAddress") ? new InetSocketAddress("127.0.0.1", 5000) : null;
		});
	}

	private RtmpResponseMessage send(IoSession connection, RtmpSessionInfo info, int protocol, byte[] body)
	{
		// The same protocol goes to both the constructor and setProtocol; the body is the whole
		// byte array, and the content length is its size.
		RtmpRequestMessage request = new RtmpRequestMessage(info, "vhost", protocol, false);
		request.setProtocol(protocol);
		request.setType(RtmpRequestMessage.REQTYPE_SEND);
		request.setVHost(vhost);
		request.setBody(ByteBuffer.wrap(body));
		request.setContentLength(body.length);
		RtmpResponseMessage response = new RtmpResponseMessage("vhost");
		RTSPRequestAdapter.service(connection, request, response);
		return response;
	}

	private static byte[] ascii(String s)
	{
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	public void getAndPostWithoutAReadableSessionCookieAreClosed()
	{
		// the cookie is read by a header name that is hidden (and the header text by a hidden charset name)
		RtmpResponseMessage get = send(getConnection, getInfo, 38, ascii("GET /live/s1 HTTP/1.0\r\n\r\n"));
		RtmpResponseMessage post = send(postConnection, postInfo, 39, ascii("POST /live/s1 HTTP/1.0\r\nContent-Length: 32767\r\n\r\n"));
		// Both connections are closed, the GET one first, and no reply body is written to either.
		assertEquals(List.of(getConnection, postConnection), closed);
		assertEquals(0, get.getBodyLength() + post.getBodyLength());
		assertNull(getInfo.getRTSPTunnelingSessionId());
		assertNull(postInfo.getRTSPTunnelingSessionId());
	}

	@Test
	public void base64PostDataSplitAcrossReadsReachesTheGetConnection()
	{
		// paired as the GET handler pairs a known cookie
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(context, "c1");
		// The tunnel is registered under the cookie "c1" with the GET connection as the one that
		// receives replies, and both session infos carry that id.
		context.putRTSPTunnelingSession("c1", tunnel);
		tunnel.setResponseSession(getConnection);
		getInfo.setRTSPTunnelingSessionId("c1");
		postInfo.setRTSPTunnelingSessionId("c1");
		final List<String> frames = new ArrayList<String>();
		// Collects the payloads of interleaved frames on channel 1, decoded as ASCII.
		getInfo.addRTPInterleaveHandler(1, (address, buf, offset, len) -> frames.add(new String(buf, offset, len, StandardCharsets.US_ASCII)));

		// an interleaved RTCP frame and a request, base64 encoded, cut short of a quad and then inside one
		byte[] message = ascii("$\1\0\4rtcpOPTIONS rtsp://127.0.0.1/live/s1 RTSP/1.0\r\nCSeq: 3\r\n\r\n");
		byte[] encoded = ascii(java.util.Base64.getEncoder().encodeToString(message));
		send(postConnection, postInfo, 39, java.util.Arrays.copyOfRange(encoded, 0, 2));
		// 30 characters make 7 whole base64 quads, or 21 bytes, which already cover the 8 byte
		// frame; even so, neither the frame handler nor the validator sees anything until the rest
		// arrives.
		send(postConnection, postInfo, 39, java.util.Arrays.copyOfRange(encoded, 2, 30));
		assertTrue(frames.isEmpty());
		assertTrue(validated.isEmpty());

		send(postConnection, postInfo, 39, java.util.Arrays.copyOfRange(encoded, 30, encoded.length));
		// The frame is delivered once, and the single request reaches the validator with the GET
		// connection's session info, not the POST one's.
		assertEquals(List.of("rtcp"), frames);
		assertEquals(1, validated.size());
		assertSame(getInfo, validated.get(0).getWMSSessionInfo());
		assertTrue(closed.isEmpty());

		// once the GET connection is gone, POST data is dropped
		RTSPRequestAdapter.closeTunellingGET(vhost, getConnection);
		assertNull(tunnel.getResponseSession());
		// 12 characters decode to 9 bytes, enough for the whole 8 byte frame, yet no second frame
		// is collected.
		send(postConnection, postInfo, 39, java.util.Arrays.copyOfRange(encoded, 0, 12));
		assertEquals(1, frames.size());
	}
}
