// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

/**
 * Receives the events of the sessions of a service.
 */
public interface IoHandler
{
	void sessionCreated(IoSession session) throws Exception;

	void sessionOpened(IoSession session) throws Exception;

	void sessionClosed(IoSession session) throws Exception;

	void sessionIdle(IoSession session, IdleStatus status) throws Exception;

	void exceptionCaught(IoSession session, Throwable cause) throws Exception;

	void messageReceived(IoSession session, Object message) throws Exception;

	void messageSent(IoSession session, Object message) throws Exception;
}
