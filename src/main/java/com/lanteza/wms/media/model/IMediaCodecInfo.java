/*
 * Codec info that exposes its configuration bytes and serializes itself into a buffer.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();

	public int getSerializeSize();

	public int serialize(byte[] buf, int bufPos);
}
