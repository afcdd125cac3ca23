// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Set;

/**
 * A service that binds local addresses and creates a session for each peer.
 */
public interface IoAcceptor
{
	void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException;

	void unbind(SocketAddress address);

	/** The local addresses bound now. */
	Set<SocketAddress> getManagedServiceAddresses();
}
