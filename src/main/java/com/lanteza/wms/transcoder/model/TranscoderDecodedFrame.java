package com.lanteza.wms.transcoder.model;

/**
 * A frame decoded by the native decoder: its timecode, frame type (1 key frame, 2 inter frame)
 * and its slots in the decoder and encoder frame buffers.
 */
public class TranscoderDecodedFrame
{
	/**
	 * -1 and 0 are the unset defaults. A frameType of 0 matches neither documented frame type.
	 */
	public long timecode = -1;
	public long frameType = 0;
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
