/*
 * Data section of a destination; it records its owning destination, and its text form is a fixed
 * fragment whatever its state.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	public String toString()
	{
		return Base64.getChars(88+110, "");
	};
	
}
