// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.filter.codec;

/**
 * Makes the encoder and decoder of a new session.
 */
public interface ProtocolCodecFactory
{
	ProtocolEncoder getEncoder() throws Exception;

	ProtocolDecoder getDecoder() throws Exception;
}
