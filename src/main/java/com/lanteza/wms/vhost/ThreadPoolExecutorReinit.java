package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool whose worker threads drop the logging context (client, application instance) of each
 * task when it ends, so the next task starts clean.
 */
public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		// afterExecute runs after every task, including one that threw, so no task inherits the
		// previous task's context.
		super.afterExecute(r, t);
		Thread thread = Thread.currentThread();
		// Only worker threads that implement IWorkerThreadClear are cleared; other threads pass
		// through untouched.
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
	}
}
