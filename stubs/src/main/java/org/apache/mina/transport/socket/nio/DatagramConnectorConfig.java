// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.common.support.BaseIoServiceConfig;

/**
 * Settings of a UDP connect: socket options, and a recycler that is told of the session (and may expire it).
 */
public class DatagramConnectorConfig extends BaseIoServiceConfig
{
	private final DatagramSessionConfigImpl sessionConfig = new DatagramSessionConfigImpl();
	private IoSessionRecycler sessionRecycler = null;

	public IoSessionConfig getSessionConfig()
	{
		return sessionConfig;
	}

	public IoSessionRecycler getSessionRecycler()
	{
		return sessionRecycler;
	}

	public void setSessionRecycler(IoSessionRecycler sessionRecycler)
	{
		this.sessionRecycler = sessionRecycler;
	}
}
