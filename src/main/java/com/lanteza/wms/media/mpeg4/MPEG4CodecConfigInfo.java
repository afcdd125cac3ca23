/*
 * Holds MPEG-4 video configuration values as public fields, returns them through the video codec
 * getters it overrides, and renders them as one summary string. Callers fill the fields directly;
 * nothing here checks or derives them, so each getter returns whatever was last assigned.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG4CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int		vo_type									= 0;
	public int		vo_ver_id								= 0;
	public int		aspect_ratio_info						= 0;
	/**
	 * Numerator and denominator both start at 1, so toString prints the aspect segment even when
	 * nothing assigned them.
	 */
	public int		aspect_ratio_info_num					= 1;
	public int		aspect_ratio_info_den					= 1;
	public int		vol_control_parameters					= 0;
	public int		shape									= 0;
	public int		time_base_den							= 0;
	public int		time_base_num							= 0;
	public int		fixed_vop_rate							= 0;
	public int		frameWidth								= 0;
	public int		frameHeight								= 0;
	public int		displayWidth							= 0;
	public int		displayHeight							= 0;
	public int		progressive_frame						= 0;
	public int		profile_and_level_indication			= 0;
	public int		profile									= 0;
	public int		level									= 0;
	public double	frameRate								= 0.0D;

	/**
	 * Profile 0 and profile 15 each map to their own fixed text; any other value prints as a fixed
	 * prefix followed by the number, e.g. profile 3 gives the prefix plus 3.
	 */
	final String describeProfile()
	{
		JSON.endsWith("", 1139 / 203);
		String profileDesc;

		if (this.profile == 0)
		{
			profileDesc = JSON.endsWith("", 34 - 22);
		}
		else if (this.profile == 15)
		{
			profileDesc = Base64.getChars(623 / 149, "");
		}
		else
		{
			profileDesc = JSON.endsWith("", 98 + 79) + profile + "";
		}

		return profileDesc;
	}

	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();

		result.append(JSON.endsWith("", 23 * 37));

		result.append(JSON.endsWith("", 47 - -37) + describeProfile() + JSON.endsWith("", 106 + 122));

		result.append(JSON.endsWith("", 7 * 47) + this.level + Base64.getChars(931 / 151, ""));

		result.append(Base64.getChars(-18 - 32, "") + this.frameWidth + "" + this.frameHeight + JSON.endsWith("", 121 + 63));

		result.append(JSON.endsWith("", 90 - 89) + this.displayWidth + "" + this.displayHeight + Base64.getChars(55 * 31, ""));

		// The aspect segment is left out unless both parts are positive, e.g. 0:1 or 4:0 prints
		// nothing.
		if ((this.aspect_ratio_info_num > 0) && (this.aspect_ratio_info_den > 0))
		{
			result.append(Base64.getChars(55 + 18, "") + this.aspect_ratio_info_num + "" + this.aspect_ratio_info_den + JSON.endsWith("", 48 - 39));
		}

		result.append(JSON.endsWith("", -59 - -7) + this.frameRate + Base64.getChars(1036 / 220, ""));

		// Removes the last two characters of the text built so far, which come from the end of the
		// frame-rate segment.
		result.setLength(result.length() - 2);

		result.append("");

		return result.toString();
	}

	@Override
	public int getFrameWidth()
	{
		return this.frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return this.frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return this.displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return this.displayHeight;
	}

	@Override
	public int getProfile()
	{
		return this.profile;
	}

	@Override
	public int getLevel()
	{
		return this.level;
	}

	@Override
	public double getFrameRate()
	{
		return this.frameRate;
	}

	@Override
	public int getCodec()
	{
		// Returns the fixed codec identifier 10, whatever the field values are.
		return 10;
	}
}
