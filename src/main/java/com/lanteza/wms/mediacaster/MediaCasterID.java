package com.lanteza.wms.mediacaster;

/**
 * Counter that hands out the ids of a virtual host's media casters, starting after a base value.
 */
public class MediaCasterID
{
	private int mediaCasterID = 0;

	public MediaCasterID(int baseID)
	{
		this.mediaCasterID = baseID;
	}

	/**
	 * Increments before returning, so the first id is baseID + 1, for example 1001 for a base of
	 * 1000.
	 */
	public int incMediaCasterID()
	{
		return ++mediaCasterID;
	}
}
