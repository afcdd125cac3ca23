// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

/**
 * Settings of one bind or connect: the filters to add to each session, the thread model, the session settings.
 */
public interface IoServiceConfig
{
	DefaultIoFilterChainBuilder getFilterChain();

	ThreadModel getThreadModel();

	void setThreadModel(ThreadModel threadModel);

	IoSessionConfig getSessionConfig();
}
