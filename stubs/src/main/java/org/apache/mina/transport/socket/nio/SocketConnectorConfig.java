// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.support.BaseIoServiceConfig;

/**
 * Settings of a TCP connect: the timeout in seconds and the socket options.
 */
public class SocketConnectorConfig extends BaseIoServiceConfig
{
	private final SocketSessionConfigImpl sessionConfig = new SocketSessionConfigImpl();
	private int connectTimeout = 60;

	public IoSessionConfig getSessionConfig()
	{
		return sessionConfig;
	}

	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}
}
