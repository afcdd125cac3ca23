// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;

/**
 * Socket options of TCP sessions, and the size of the buffer each read uses.
 */
public interface SocketSessionConfig extends IoSessionConfig
{
	boolean isReuseAddress();

	void setReuseAddress(boolean reuseAddress);

	int getReceiveBufferSize();

	void setReceiveBufferSize(int receiveBufferSize);

	int getSendBufferSize();

	void setSendBufferSize(int sendBufferSize);

	int getTrafficClass();

	void setTrafficClass(int trafficClass);

	boolean isKeepAlive();

	void setKeepAlive(boolean keepAlive);

	boolean isOobInline();

	void setOobInline(boolean oobInline);

	int getSoLinger();

	void setSoLinger(int soLinger);

	boolean isTcpNoDelay();

	void setTcpNoDelay(boolean tcpNoDelay);

	int getReadBufferSize();

	void setReadBufferSize(int readBufferSize);
}
