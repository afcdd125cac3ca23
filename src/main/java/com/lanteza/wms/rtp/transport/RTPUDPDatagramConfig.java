/*
 * Socket settings for the RTP/RTCP datagram sockets. configureSessionConfig copies four of them
 * onto a MINA DatagramSessionConfig. The multicast and maximum packet size fields are only held
 * here and read through their getters.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Socket settings of the RTP/RTCP datagram sockets of a virtual host (incoming and outgoing).
 */
public class RTPUDPDatagramConfig
{
	/**
	 * Zero leaves the platform's traffic class unchanged.
	 */
	private int trafficClass = 0;
	/**
	 * Receive buffer size in bytes. The default is about 2 MB, against 65000 bytes for sending.
	 */
	private int receiveBufferSize = 2048000;
	private int sendBufferSize = 65000;
	private boolean reuseAddress = true;
	/**
	 * Held only; configureSessionConfig does not apply it.
	 */
	private int multicastTimeout = 50;
	private boolean multicastBindToAddress = false;
	private String multicastInterfaceAddress = null;
	private int datagramMaximumPacketSize = 4096;

	/**
	 * A trafficClass or buffer size of zero or less is skipped, so MINA's default stays in effect.
	 * reuseAddress is always written, whether true or false.
	 */
	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		if (trafficClass > 0)
			sessionConfig.setTrafficClass(trafficClass);
		if (receiveBufferSize > 0)
			sessionConfig.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			sessionConfig.setSendBufferSize(sendBufferSize);
		// This runs on every call, so a false value turns address reuse off.
		sessionConfig.setReuseAddress(reuseAddress);
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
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

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
}
