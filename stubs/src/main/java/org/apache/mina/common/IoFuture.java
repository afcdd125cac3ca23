// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

/**
 * The result of an asynchronous operation on a session.
 */
public interface IoFuture
{
	/** Waits until the operation is done. */
	void join();
}
