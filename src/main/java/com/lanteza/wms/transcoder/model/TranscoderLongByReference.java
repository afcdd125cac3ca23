package com.lanteza.wms.transcoder.model;

/**
 * A long passed by reference to the native transcoder library, which writes the result into value.
 */
public class TranscoderLongByReference
{
	/**
	 * Starts at 0, so a call that writes nothing leaves 0.
	 */
	public long value = 0;
}
