// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.filter.codec;

import org.apache.mina.common.IoSession;

/**
 * Turns a message into ByteBuffers written to out.
 */
public interface ProtocolEncoder
{
	/**
	 * MINA's ProtocolEncoder also declares dispose(IoSession), absent here.
	 */
	void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception;
}
