// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.filter.codec.demux;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * A MessageDecoder with nothing to do when the session closes.
 */
public abstract class MessageDecoderAdapter implements MessageDecoder
{
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception
	{
	}
}
