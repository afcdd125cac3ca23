// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.support.BaseIoServiceConfig;

/**
 * Settings of a TCP bind: address reuse and backlog of the listening socket, options of the accepted sockets.
 */
public class SocketAcceptorConfig extends BaseIoServiceConfig
{
	private final SocketSessionConfigImpl sessionConfig = new SocketSessionConfigImpl();
	private boolean reuseAddress = true;
	private int backlog = 50;

	public IoSessionConfig getSessionConfig()
	{
		return sessionConfig;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getBacklog()
	{
		return backlog;
	}

	public void setBacklog(int backlog)
	{
		this.backlog = backlog;
	}
}
