package com.lanteza.wms.transport.udp;

import java.util.concurrent.Executor;

/**
 * Sends datagrams of several outgoing connections on a shared executor, so that callers never block on the socket.
 */
public class UDPSender
{
	private Executor executor = null;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(final IUDPSender sender, byte[] buf, int offset, int length)
	{
		// The send may run later on the executor, after the caller has reused buf, so the slice is
		// copied first.
		final byte[] copy = new byte[length];
		System.arraycopy(buf, offset, copy, 0, length);
		Runnable send = new Runnable()
		{
			public void run()
			{
				sender.handleSendMessage(copy, 0, copy.length);
			}
		};
		// Without an executor, the send runs on the calling thread.
		if (executor == null)
			send.run();
		else
			executor.execute(send);
	}
}
