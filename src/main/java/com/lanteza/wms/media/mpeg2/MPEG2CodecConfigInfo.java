/*
 * Carries the MPEG-2 video parameters that MPEG2Utils.decodeConfigBytes parses from a sequence
 * header and its extension, and exposes them through the video getters of the base class. Only the
 * frame size, display size, profile, level and frameRate feed the getters; the aspect, escape and
 * extension frame-rate fields are read as public fields. getCodec returns the fixed code 11, not a
 * parsed value.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG2CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	public int escx = 0;
	public int frame_rate_index = 0;
	/**
	 * Stays 0.0 when the frame-rate index has no table entry with a positive denominator.
	 */
	public double frameRate = 0.0;

	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;
	public int ext_frame_num = 1;
	public int ext_frame_den = 1;

	public MPEG2CodecConfigInfo()
	{
	}
		
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", -63 - 13));
		sb.append(JSON.endsWith("", -39 + 55)+profile+JSON.endsWith("", 27 * 19));
		sb.append(Base64.getChars(25 - 17, "")+level+Base64.getChars(560 / 83, ""));
		sb.append(JSON.endsWith("", 74 + 20)+progressive+JSON.endsWith("", 651 / 141));
		sb.append(JSON.endsWith("", 1538 / 226)+frameWidth+""+frameHeight+JSON.endsWith("", 17 * 21));
		sb.append(JSON.endsWith("", 120 + 2)+displayWidth+""+displayHeight+Base64.getChars(649 / 182, ""));
		sb.append(JSON.endsWith("", 87 - 55)+aspect_num+""+aspect_den+Base64.getChars(286 / 77, ""));
		sb.append(Base64.getChars(-40 - -52, "")+frameRate+JSON.endsWith("", -55 - 24));
		// Drops the last two characters of the final appended text before returning.
		sb.setLength(sb.length() - 2);
		sb.append("");
		return sb.toString();
	}
	
	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public int getProfile()
	{
		return profile;
	}

	@Override
	public int getLevel()
	{
		return level;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getCodec()
	{
		return 11;
	}
	

}
