package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Hands received datagrams to their message handler on an executor. Messages run one after the other in the order they
 * arrived, so RTP packets of one socket are never reordered by the thread pool.
 */
public class UDPRunner
{
	class Message
	{
		SocketAddress address;
		IUDPMessageHandler handler;
		Object msg;

		Message(SocketAddress address, IUDPMessageHandler handler, Object msg)
		{
			this.address = address;
			this.handler = handler;
			this.msg = msg;
		}
	}

	private Executor executor = null;
	private LinkedList<Message> queue = new LinkedList<Message>();
	/**
	 * True while drain is queued or running. At most one drain runs at a time, which keeps
	 * messages in arrival order.
	 */
	private boolean scheduled = false;

	private Runnable drain = new Runnable()
	{
		public void run()
		{
			while (true)
			{
				Message message = null;
				synchronized (queue)
				{
					message = queue.poll();
					if (message == null)
					{
						// Cleared under the queue lock in the same step that finds the queue
						// empty. A message added afterwards therefore schedules a new drain and is
						// never stranded.
						scheduled = false;
						return;
					}
				}
				try
				{
					message.handler.handleMessage(message.address, message.msg);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.handleMessage", e);
				}
			}
		}
	};

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress address, IUDPMessageHandler handler, Object msg)
	{
		// Without an executor, the message runs inline on the caller's thread.
		if (executor == null)
		{
			handler.handleMessage(address, msg);
			return;
		}
		synchronized (queue)
		{
			queue.add(new Message(address, handler, msg));
			if (scheduled)
				return;
			scheduled = true;
		}
		executor.execute(drain);
	}
}
