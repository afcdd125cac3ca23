// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.filter.codec;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Turns received bytes into messages written to out; keeps what is not a whole message yet.
 */
public interface ProtocolDecoder
{
	/**
	 * MINA's ProtocolDecoder also declares dispose(IoSession), absent here.
	 */
	void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception;

	/** Called when the session closes. */
	void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception;
}
