/*
 * Two resets of a worker thread's per-task state; ThreadPoolExecutorReinit calls clear after each
 * task.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	public void reset();

	public void clear();
}
