package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Lets a writer of FLV data change the body of a data message whose timecode was moved.
 */
public interface IFLVWriterAdjustTimecode
{
	/**
	 * Answers the body to write for the data message of the given type at the given timecode.
	 */
	public ByteBuffer adjustDataTimecode(ByteBuffer data, byte dataType, long timecode);
}
