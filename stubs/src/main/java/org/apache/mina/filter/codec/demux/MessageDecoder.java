// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.filter.codec.demux;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * One decoder of a demuxing codec. Both methods get the unconsumed bytes from position 0 to the limit.
 * decodable must not consume; decode consumes the bytes of the messages it writes to out.
 */
public interface MessageDecoder
{
	/**
	 * MINA's MessageDecoder also declares the OK, NEED_DATA and NOT_OK constants; here use
	 * MessageDecoderResult.
	 */
	MessageDecoderResult decodable(IoSession session, ByteBuffer in);

	MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception;

	/** Called when the session closes while this decoder is the current one. */
	void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception;
}
