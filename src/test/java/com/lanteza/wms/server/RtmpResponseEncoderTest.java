/*
 * Encodes a response that has 100 body bytes written but body sending turned off, then sums the
 * bytes held in the buffers of the first encoded message. The sum must be non-zero and must equal
 * the size the FastMinaMessage announces, so that size cannot include the unsent body.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.junit.Test;

public class RtmpResponseEncoderTest
{
	@Test
	public void responseWithoutBodyAnnouncesOnlyTheHeaderBytes() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "http");
		IoSession session = ServerTestSupport.session(sessionInfo);
		RtmpResponseMessage response = new RtmpResponseMessage("renovhost");
		response.getOutputStream().write(new byte[100]);
		response.setSendBody(false);
		List<ByteBuffer> written = new ArrayList<ByteBuffer>();
		new RtmpResponseEncoder().encode(session, response, written::add);

		int bytes = 0;
		for (java.nio.ByteBuffer b : FastMinaMessage.toBuffers(written.get(0)))
			bytes += b.remaining();
		assertTrue(bytes > 0);
		assertEquals(bytes, ((FastMinaMessage)written.get(0).getExtra()).getSize());
	}
}
