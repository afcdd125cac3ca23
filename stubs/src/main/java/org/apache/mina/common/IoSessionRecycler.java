// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

import java.net.SocketAddress;

/**
 * Finds the session of a datagram peer again (datagram services have no connection to hold it).
 */
public interface IoSessionRecycler
{
	void put(IoSession session);

	IoSession recycle(SocketAddress localAddress, SocketAddress remoteAddress);

	void remove(IoSession session);
}
