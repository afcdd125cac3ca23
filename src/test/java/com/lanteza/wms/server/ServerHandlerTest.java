package com.lanteza.wms.server;

import static org.junit.Assert.*;


import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * Messages queued for a session while its handler is busy.
 */
public class ServerHandlerTest
{
	@Test
	public void messagesQueuedBehindTwoIdleMarkersAreHandled()
	{
		// an open HTTP streamer session without adapter: idle and messages are handled without answer
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "http");
		sessionInfo.setProtocol(37);
		sessionInfo.setOpen(true);
		sessionInfo.setIdleRunning(true);
		IoSession session = ServerTestSupport.session(sessionInfo);
		ServerHandler handler = new ServerHandler("shnovhost", false, null, null);

		sessionInfo.addMessageQueue(null);
		sessionInfo.addMessageQueue(null);
		sessionInfo.addMessageQueue(new RtmpRequestMessage());
		handler.messageReceived(session, new RtmpRequestMessage());
		assertTrue(sessionInfo.isMessageQueueEmpty());

		sessionInfo.addMessageQueue(null);
		sessionInfo.addMessageQueue(new RtmpRequestMessage());
		handler.sessionIdle(session, IdleStatus.BOTH_IDLE);
		assertTrue(sessionInfo.isMessageQueueEmpty());
		assertEquals(0, sessionInfo.getInHandler());
	}
}
