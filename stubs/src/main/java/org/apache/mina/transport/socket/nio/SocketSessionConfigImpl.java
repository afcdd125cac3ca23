// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.Socket;

/**
 * Socket options of TCP sessions. Buffer sizes, traffic class and linger are left to the system until set
 * (values -1, 0, -1).
 */
public class SocketSessionConfigImpl implements SocketSessionConfig
{
	private boolean reuseAddress = false;
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	private int trafficClass = 0;
	private boolean keepAlive = false;
	private boolean oobInline = false;
	private int soLinger = -1;
	private boolean tcpNoDelay = false;
	private int readBufferSize = 2048;

	/** Sets these options on a new socket. */
	public void configure(Socket socket) throws IOException
	{
		socket.setReuseAddress(isReuseAddress());
		if (getReceiveBufferSize() > 0)
			socket.setReceiveBufferSize(getReceiveBufferSize());
		if (getSendBufferSize() > 0)
			socket.setSendBufferSize(getSendBufferSize());
		if (getTrafficClass() != 0)
			socket.setTrafficClass(getTrafficClass());
		socket.setKeepAlive(isKeepAlive());
		socket.setOOBInline(isOobInline());
		if (getSoLinger() >= 0)
			socket.setSoLinger(true, getSoLinger());
		socket.setTcpNoDelay(isTcpNoDelay());
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public boolean isKeepAlive()
	{
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public boolean isOobInline()
	{
		return oobInline;
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = oobInline;
	}

	public int getSoLinger()
	{
		return soLinger;
	}

	public void setSoLinger(int soLinger)
	{
		this.soLinger = soLinger;
	}

	public boolean isTcpNoDelay()
	{
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}
}
