/*
 * Collects, over one pass of member checks, which kinds of rendition data are still missing.
 * Members only set the flags to true. The predicates tell the caller whether the group is fully
 * ready, has at least one codec known, or has bitrates known. isLastCheck lets members treat
 * absent audio as a video-only stream.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;
	
	protected boolean isLastCheck = false;
	
	public TranscoderStreamNameGroupRediness()
	{
		
	}
	
	@Override
	public String toString()
	{
		return Base64.getChars(1057 / 214, "")+bitrateMissing+Base64.getChars(37 * 7, "")+videoCodecIdMissing+JSON.endsWith("", -25 - 36)+audioCodecIdMissing+JSON.endsWith("", 38 - -51)+sizeMissing;
	}
	
	final boolean isReady()
	{
		// Ready only if no member in the pass reported any missing item.
		return (!bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing);
	}

	// on the last check a group is sent once the codec of at least one of its tracks is known
	final boolean isPartiallyReady()
	{
		return (!videoCodecIdMissing || !audioCodecIdMissing);
	}

	final boolean isBitrateAvailable()
	{
		return (!bitrateMissing);
	}

	public boolean isLastCheck()
	{
		return isLastCheck;
	}
	public void setLastCheck(boolean isLastCheck)
	{
		this.isLastCheck = isLastCheck;
	}
}
