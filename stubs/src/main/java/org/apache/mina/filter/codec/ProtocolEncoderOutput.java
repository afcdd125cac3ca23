// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.filter.codec;

import org.apache.mina.common.ByteBuffer;

/**
 * Where an encoder puts the buffers to write.
 */
public interface ProtocolEncoderOutput
{
	/**
	 * MINA's version also has mergeAll() and flush(), absent here.
	 */
	void write(ByteBuffer buffer);
}
