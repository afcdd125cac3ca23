package com.lanteza.wms.mediacaster;

/**
 * The bytes that the media caster decoder read in one go.
 */
public class MediaCasterMessage
{
	private byte[] message = null;

	/**
	 * Stores the array reference itself, so later changes to that array show here too.
	 */
	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
