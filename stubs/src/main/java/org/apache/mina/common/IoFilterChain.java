// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

/**
 * The filters of one session, in order from the transport to the handler.
 */
public interface IoFilterChain
{
	/** The filter added under this name, or null. */
	IoFilter get(String name);

	/** Sends a sessionIdle event through the filters to the handler. */
	void fireSessionIdle(IoSession session, IdleStatus status);
}
