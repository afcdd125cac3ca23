// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.filter.codec.demux;

import java.util.Set;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * One encoder of a demuxing codec, for the message classes it names.
 */
public interface MessageEncoder
{
	/** The classes of the messages this encoder encodes. */
	@SuppressWarnings("rawtypes")
	Set getMessageTypes();

	void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception;
}
