// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

/**
 * How events reach the handler. A config without a thread model gets the service's pooled one: an
 * ExecutorFilter first in the chain, so the handler runs on the service executor, ordered per session.
 * MANUAL adds nothing: events run on the I/O thread unless the chain has its own ExecutorFilter.
 */
public interface ThreadModel
{
	ThreadModel MANUAL = new ThreadModel()
	{
		public void buildFilterChain(DefaultIoFilterChainBuilder chain)
		{
		}
	};

	void buildFilterChain(DefaultIoFilterChainBuilder chain);
}
