package com.lanteza.wms.drm.playready;

/**
 * The protection system id and its data (the PlayReady header) found in a file's pssh box.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * The system id in GUID form (8-4-4-4-12 hex digits), or null if none is set.
	 */
	public String getSystemIdAsString()
	{
		// Only a 16 byte id is formatted; any other length yields null, the same as an unset id.
		if (systemId == null || systemId.length != 16)
			return null;

		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < systemId.length; i++)
		{
			// Dashes go before bytes 4, 6, 8 and 10, giving byte groups of 4, 2, 2, 2 and 6.
			if (i == 4 || i == 6 || i == 8 || i == 10)
				ret.append('-');
			ret.append(String.format("%02X", systemId[i] & 0xFF));
		}
		return ret.toString();
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
