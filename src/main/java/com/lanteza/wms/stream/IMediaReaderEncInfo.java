package com.lanteza.wms.stream;

/**
 * A reader that knows how its media is encrypted and coded.
 */
public interface IMediaReaderEncInfo
{
	public MediaReaderEncInfo getEncInfo();
	/**
	 * Codecs are returned as plain int ids.
	 */
	public int getVideoCodec();
	public int getAudioCodec();
}
