package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

/**
 * Takes the raw bytes that a media caster's session reads from its source.
 */
public interface IMediaCasterDataReceiver
{
	/**
	 * Called for each chunk the session reads; in is a MINA ByteBuffer.
	 */
	public void onData(ByteBuffer in);
}
