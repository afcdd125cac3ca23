// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.DatagramSocket;

/**
 * Socket options of UDP sessions; buffer sizes and traffic class are left to the system until set.
 */
public class DatagramSessionConfigImpl implements DatagramSessionConfig
{
	private boolean broadcast = false;
	private boolean reuseAddress = false;
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	private int trafficClass = 0;

	/** Sets these options on a new, still unbound socket. */
	public void configure(DatagramSocket socket) throws IOException
	{
		socket.setBroadcast(broadcast);
		socket.setReuseAddress(reuseAddress);
		if (receiveBufferSize > 0)
			socket.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			socket.setSendBufferSize(sendBufferSize);
		if (trafficClass != 0)
			socket.setTrafficClass(trafficClass);
	}

	public void setBroadcast(boolean broadcast)
	{
		this.broadcast = broadcast;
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
}
