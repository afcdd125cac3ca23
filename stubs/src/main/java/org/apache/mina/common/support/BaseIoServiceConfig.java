// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common.support;

import org.apache.mina.common.DefaultIoFilterChainBuilder;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.ThreadModel;

/**
 * The filter chain builder and thread model of a bind or connect config (no thread model: the service's pooled one).
 */
public abstract class BaseIoServiceConfig implements IoServiceConfig
{
	private final DefaultIoFilterChainBuilder filterChain = new DefaultIoFilterChainBuilder();
	/**
	 * Null here; MINA defaults to an ExecutorThreadModel.
	 */
	private ThreadModel threadModel = null;

	public DefaultIoFilterChainBuilder getFilterChain()
	{
		return filterChain;
	}

	public ThreadModel getThreadModel()
	{
		return threadModel;
	}

	public void setThreadModel(ThreadModel threadModel)
	{
		this.threadModel = threadModel;
	}
}
