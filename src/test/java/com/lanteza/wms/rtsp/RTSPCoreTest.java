/*
 * Calls RTSPCore.describe directly on a session that has been accepted, given one RTSP stream and
 * then redirected. It checks the reply: exactly one response message, the connection left open,
 * and the session still valid.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** RTSPCore request handlers called directly, as RTSPRequestAdapter calls them. */
public class RTSPCoreTest
{
	@Test
	public void describeOnARedirectSessionAnswersOnceWithTheRedirect()
	{
		RTPSession rtpSession = new RTPSession("5");
		rtpSession.acceptSession();
		rtpSession.addRTSPStream(new RTPStream(null, "s1"));
		// The 301 code goes with the redirect target; the single reply expected below is that
		// redirect, not a description.
		rtpSession.redirectSession("rtsp://other/live/s1", 301);
		byte[] data = "DESCRIBE rtsp://127.0.0.1/live/s1 RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		RtmpResponseMessage response = new RtmpResponseMessage("vhost");
		RTSPResponseMessages res = new RTSPResponseMessages(response);

		RTSPCore.describe(rtpSession, new RTSPRequestMessage(null, data, 0, data.length), res);
		assertEquals(1, res.getMessageCount());
		assertFalse(response.isDidClose());
		assertTrue(rtpSession.isSessionValid());
	}
}
