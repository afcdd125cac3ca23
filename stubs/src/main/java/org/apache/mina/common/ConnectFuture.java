// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

/**
 * The result of a connect: getSession() throws RuntimeIOException when the connect failed.
 */
public interface ConnectFuture extends IoFuture
{
	IoSession getSession() throws RuntimeIOException;

	boolean isConnected();
}
