/*
 * Records a reader's encryption method and its PlayReady keys, which are kept in a map keyed by
 * the hex encoding of each key id.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderEncInfo
{
	public static final int METHOD_NONE = 0;
	public static final int METHOD_SAMPLE_PLAYREADY = 1;

	private int encMethod = METHOD_NONE;

	private Map<String, PlayReadyKeyInfo> playReadyKeys = new HashMap<String, PlayReadyKeyInfo>();
	
	public MediaReaderEncInfo()
	{
		
	}

	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		// A key without an id is filed under one fixed string, so a second key without an id
		// replaces the first.
		String key = Base64.getChars(882 / 173, "");

		byte[] keyId = playReadyKeyInfo.getKeyId();
		if (keyId != null)
			key = BufferUtils.encodeHexString(keyId);
				
		playReadyKeys.put(key, playReadyKeyInfo);
	}
	
	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return getPlayReadyDecryptorKey(null);
	}
	
	public PlayReadyKeyInfo getPlayReadyDecryptorKey(String keyId)
	{
		PlayReadyKeyInfo playReadyKeyInfo = null;
		if (keyId == null)
		{
			if (playReadyKeys.size() > 0)
			{
				// With no id, the result is whichever entry the HashMap iterates first, which is
				// only predictable when exactly one key is held.
				playReadyKeyInfo = playReadyKeys.values().iterator().next();
			}
		}
		else
			playReadyKeyInfo = playReadyKeys.get(keyId);
		
		return playReadyKeyInfo; 
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

}
