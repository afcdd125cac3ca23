/*
 * Wraps a fixed-size ThreadPoolExecutor whose threads are VHostWorkerThread instances bound to one
 * vhost. init must run before execute, getActiveCount or getQueueSize; until then execute does
 * nothing. terminate clears the running flag and shuts the executor down, and after that execute
 * drops new tasks without passing them on.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vhost = null;
	private String namePrefix = JSON.endsWith("", -41 - 57);
	/**
	 * Counts every thread created, so thread names run prefix1, prefix2 and so on; init does not
	 * reset it.
	 */
	private int threadCount = 0;
	private boolean running = true;

	public ThreadPool(IVHost vhost, String namePrefix)
	{
		super();
		this.vhost = vhost;
		this.namePrefix = namePrefix;
	}

	@NoMBean
	public void init(int maxThreads)
	{
		// Keep-alive passed to the executor in milliseconds; core and maximum sizes are both
		// maxThreads.
		int keepAliveTime = 5000;

		class SimpleThreadFactory implements ThreadFactory
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread newThread = null;
				try
				{
					// If creation throws, the exception is logged, a second error is logged for
					// the null thread, and null is returned to the executor.
					newThread = new VHostWorkerThread(r, vhost);
					newThread.setPriority(Thread.MAX_PRIORITY);
					// Pre-increment, so the first thread gets suffix 1.
					newThread.setName(namePrefix + "" + ++threadCount);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.getChars(-56 - 27, ""), e);
				}

				if (newThread == null)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.endsWith("", 39 + 31));
				}

				return newThread;
			}
		}
		SimpleThreadFactory threadFactory = new SimpleThreadFactory();

		// The queue has no bound, so once all maxThreads threads are busy, new tasks wait here
		// instead of starting more threads. getQueueSize reports this queue's length.
		queue = new LinkedBlockingQueue();
		executor = new ThreadPoolExecutorReinit(maxThreads, maxThreads, keepAliveTime, TimeUnit.MILLISECONDS, queue);
		executor.setThreadFactory(threadFactory);
	}

	@NoMBean
	public void terminate()
	{
		if (executor != null)
		{
			try
			{
				// The flag is cleared before shutdown, so later execute calls skip the executor
				// entirely rather than reaching a pool that is shutting down.
				running = false;
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.endsWith("", 51 * 11), e);
			}
		}
	}

	@NoMBean
	public void execute(Runnable newTask)
	{
		if (executor != null)
		{
			try
			{
				// Any exception thrown by the executor, such as a rejection, is logged and not
				// passed to the caller.
				if (running)
					executor.execute(newTask);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.endsWith("", 7 * 17), e);
			}
		}
	}

	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}

	/**
	 * Returns the approximate number of threads that are actively executing which is an approximate value only 
	 */
	public int getActiveCount()
	{
		// Requires init to have run, since executor starts as null.
		return executor.getActiveCount();
	}

	/**
	 * Returns the number of items waiting in the queue
	 */
	public int getQueueSize()
	{
		return queue.size();
	}
}
