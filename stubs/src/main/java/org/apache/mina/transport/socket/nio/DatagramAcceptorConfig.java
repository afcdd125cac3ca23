// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.common.support.BaseIoServiceConfig;

/**
 * Settings of a UDP bind: whether unbind closes the peers' sessions, where peers' sessions are kept.
 */
public class DatagramAcceptorConfig extends BaseIoServiceConfig
{
	private final DatagramSessionConfigImpl sessionConfig = new DatagramSessionConfigImpl();
	private boolean disconnectOnUnbind = true;
	private IoSessionRecycler sessionRecycler = null;

	public IoSessionConfig getSessionConfig()
	{
		return sessionConfig;
	}

	public boolean isDisconnectOnUnbind()
	{
		return disconnectOnUnbind;
	}

	public void setDisconnectOnUnbind(boolean disconnectOnUnbind)
	{
		this.disconnectOnUnbind = disconnectOnUnbind;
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
