/*
 * Feeds raw bytes to RTSPRequestAdapter.service as REQTYPE_SEND requests on one RtmpSessionInfo.
 * The IVHost proxy answers only the method names that vhostAnswers holds and returns null for any
 * other. One test sends interleaved '$' frames, one of them split across two sends, to handlers
 * for each channel. The other sends a text OPTIONS request first with a validator that refuses it,
 * then with no validator. The session info lives as long as the test, so bytes left over from one
 * send carry into the next.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/** Requests on an RTSP connection through RTSPRequestAdapter.service, as ServerHandler hands them on (job 8). */
public class RTSPRequestAdapterTest
{
	private static final byte[] OPTIONS = "OPTIONS rtsp://127.0.0.1/live/s1 RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes(StandardCharsets.US_ASCII);

	private final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "rtsp");
	private final Map<String, Object> vhostAnswers = new HashMap<String, Object>();
	private final IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[]{IVHost.class},
		(p, m, a) -> vhostAnswers.get(m.getName()));

	/**
	 * A new request and response are built for each call, and service gets null as its first
	 * argument.
	 */
	private RtmpResponseMessage send(byte[] data)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "vhost", 0, false);
		request.setType(RtmpRequestMessage.REQTYPE_SEND);
		request.setVHost(vhost);
		request.setBody(ByteBuffer.wrap(data));
		RtmpResponseMessage response = new RtmpResponseMessage("vhost");
		RTSPRequestAdapter.service(null, request, response);
		return response;
	}

	@Test
	public void interleavedFramesGoToTheirChannelsAndPartialFramesWait()
	{
		final List<String> got = new ArrayList<String>();
		for (int channel = 0; channel < 2; channel++)
		{
			final int ch = channel;
			sessionInfo.addRTPInterleaveHandler(ch, (address, buf, offset, len) -> got.add(ch + ":" + new String(buf, offset, len, StandardCharsets.US_ASCII)));
		}
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		// The bytes hold channel 0 with 4 bytes "abcd", channel 1 with 2 bytes "xy", and a channel
		// 0 frame of length 5 of which only "12" has arrived.
		first.write(new byte[]{'$', 0, 0, 4, 'a', 'b', 'c', 'd', '$', 1, 0, 2, 'x', 'y', '$', 0, 0, 5, '1', '2'}, 0, 20);
		RtmpResponseMessage response = send(first.toByteArray());
		assertEquals(List.of("0:abcd", "1:xy"), got);
		assertTrue(sessionInfo.isLeftover());

		// "345" completes the waiting frame; the channel 7 frame that follows is one byte long.
		send(new byte[]{'3', '4', '5', '$', 7, 0, 1, 'z'}); // channel 7 has no handler: skipped
		assertEquals(List.of("0:abcd", "1:xy", "0:12345"), got);
		assertFalse(sessionInfo.isLeftover());
		assertEquals(0, response.getBodyLength());
	}

	@Test
	public void textRequestIsRefusedByTheValidatorOrFindsNoMethod()
	{
		final List<RTSPRequestMessage> validated = new ArrayList<RTSPRequestMessage>();
		// The validator records the request, then returns false, since add returns true and true
		// && false is false.
		vhostAnswers.put("getRTSPRequestValidator", (IVHostRTSPRequestValidator)r -> validated.add(r) && false);
		RtmpResponseMessage refused = send(OPTIONS);
		assertEquals(1, validated.size());
		assertTrue(refused.isDidClose());

		// without a validator: the method names are hidden, so the request is of no known method and gets no answer
		vhostAnswers.clear();
		RTPContext context = new RTPContext(vhost);
		vhostAnswers.put("getRTPContext", context);
		RtmpResponseMessage response = send(OPTIONS);
		// validated.get(0) is the request from the first send, whose method was parsed as unknown.
		assertEquals(RTSPRequestMessage.METHOD_UNKNOWN, validated.get(0).getMethod());
		assertFalse(response.isDidClose());
		assertEquals(0, response.getBodyLength());
		// No RTP session was created for the request.
		assertEquals(0, context.getSessions().getSessionIds().size());
	}
}
