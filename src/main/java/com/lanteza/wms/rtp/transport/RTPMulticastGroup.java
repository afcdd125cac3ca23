package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One joined multicast group of a shared multicast socket: its handler and the packets received for it.
 */
public class RTPMulticastGroup
{
	private IUDPMessageHandler messageHandler = null;
	private UDPRunner runner = new UDPRunner();
	private AtomicLong packetCount = new AtomicLong();

	/**
	 * Address and port are not stored; only the handler is kept.
	 */
	public RTPMulticastGroup(String address, int port, IUDPMessageHandler messageHandler)
	{
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress source, Object msg)
	{
		// The executor is replaced on every message, so the one passed most recently is used.
		runner.setExecutor(executor);
		runner.handleMessage(source, messageHandler, msg);
	}

	public long incPacketCount()
	{
		// Atomic, so increments from several threads are all counted.
		return packetCount.incrementAndGet();
	}
}
