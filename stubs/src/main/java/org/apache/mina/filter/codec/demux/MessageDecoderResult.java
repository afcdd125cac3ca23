// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.filter.codec.demux;

/**
 * What a MessageDecoder says about the bytes it was given.
 */
public class MessageDecoderResult
{
	/** A whole message can be (or was) decoded. */
	public static final MessageDecoderResult OK = new MessageDecoderResult("OK");
	/** More bytes are needed to tell or to decode. */
	public static final MessageDecoderResult NEED_DATA = new MessageDecoderResult("NEED_DATA");
	/** The bytes are not for this decoder. */
	public static final MessageDecoderResult NOT_OK = new MessageDecoderResult("NOT_OK");

	private final String name;

	private MessageDecoderResult(String name)
	{
		this.name = name;
	}

	public String toString()
	{
		return name;
	}
}
