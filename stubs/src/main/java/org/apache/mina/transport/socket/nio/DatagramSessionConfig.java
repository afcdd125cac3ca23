// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;

/**
 * Socket options of UDP sessions.
 */
public interface DatagramSessionConfig extends IoSessionConfig
{
	void setBroadcast(boolean broadcast);

	boolean isReuseAddress();

	void setReuseAddress(boolean reuseAddress);

	int getReceiveBufferSize();

	void setReceiveBufferSize(int receiveBufferSize);

	int getSendBufferSize();

	void setSendBufferSize(int sendBufferSize);

	int getTrafficClass();

	void setTrafficClass(int trafficClass);
}
