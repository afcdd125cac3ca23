// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An IoHandler that ignores every event; only exceptions are logged.
 */
public class IoHandlerAdapter implements IoHandler
{
	public void sessionCreated(IoSession session) throws Exception
	{
	}

	public void sessionOpened(IoSession session) throws Exception
	{
	}

	public void sessionClosed(IoSession session) throws Exception
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}

	public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
		Logger.getLogger(IoHandlerAdapter.class.getName()).log(Level.WARNING, "Unexpected exception on " + session, cause);
	}

	public void messageReceived(IoSession session, Object message) throws Exception
	{
	}

	public void messageSent(IoSession session, Object message) throws Exception
	{
	}
}
