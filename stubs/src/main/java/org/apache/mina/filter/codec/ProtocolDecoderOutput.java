// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.filter.codec;

/**
 * Where a decoder puts the messages it decoded.
 */
public interface ProtocolDecoderOutput
{
	/**
	 * MINA's version also declares flush(), absent here.
	 */
	void write(Object message);
}
