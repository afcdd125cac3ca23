package com.lanteza.wms.netconnection;

import java.io.OutputStream;

/**
 * Writes the media of a stream pushed out over a net connection.
 */
public interface INetConnectionPublisher
{
	/**
	 * totals is a caller-owned array handed to the publisher along with the output stream.
	 */
	public int play(INetConnection netConnection, OutputStream out, long[] totals);
}
