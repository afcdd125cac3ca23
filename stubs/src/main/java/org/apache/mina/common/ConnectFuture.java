// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

/**
 * The result of a connect.
 */
public interface ConnectFuture extends IoFuture
{
	/** The connected session; throws RuntimeIOException when the connect failed. */
	IoSession getSession() throws RuntimeIOException;
}
