package com.lanteza.util;

/**
 * An output stream that can take bytes by reference: the caller hands over the array and does not change it after.
 */
public interface IFasterByteArrayWriteReference
{
	/**
	 * Writes len bytes of buf from offset; if isReference, keeps a reference to buf in place of a copy.
	 */
	public void write(byte[] buf, int offset, int len, boolean isReference);
}
