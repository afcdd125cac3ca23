// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

/**
 * Hands the tasks of an ExecutorFilter to one of the project's executors (a vhost thread pool).
 */
public class ExecutorExecutor implements Executor
{
	private final Executor executor;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable task)
	{
		executor.execute(task);
	}
}
