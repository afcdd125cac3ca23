/*
 * Holds the fields of an H.265 profile_tier_level(): the general values plus per-sub-layer arrays,
 * which H265Utils sizes to the sub-layer count and leaves at 0 where a layer has no profile or
 * level.
 */
package com.lanteza.wms.media.h265;

// profile_tier_level() of an H.265 VPS or SPS
public class H265CodecConfigInfoProfileTierLevel
{
	public int general_profile_space = 0;
	public int general_tier_flag = 0;
	public int general_profile_idc = 0;
	public int[] general_profile_compatibility_flag = new int[32];
	public int general_progressive_source_flag = 0;
	public int general_interlaced_source_flag = 0;
	public int general_non_packed_constraint_flag = 0;
	public int general_frame_only_constraint_flag = 0;
	public int general_level_idc = 0;

	public int[] sub_layer_profile_space = null;
	public int[] sub_layer_tier_flag = null;
	public int[] sub_layer_profile_idc = null;
	public int[][] sub_layer_profile_compatibility_flag = null;
	public int[] sub_layer_progressive_source_flag = null;
	public int[] sub_layer_interlaced_source_flag = null;
	public int[] sub_layer_non_packed_constraint_flag = null;
	public int[] sub_layer_frame_only_constraint_flag = null;
	public int[] sub_layer_level_idc = null;

	// the 32 general_profile_compatibility_flags as one number; reversed puts flag j at bit j (as RFC 6381 codec strings want)
	public int getCompatibilityFlags(boolean reversed)
	{
		int ret = 0;
		for (int j = 0; j < 32; j++)
		{
			// By default flag j lands at bit 31 - j, so flag 1 alone gives 0x40000000; reversed it
			// gives 0x2.
			if (general_profile_compatibility_flag[j] != 0)
				ret |= reversed ? (1 << j) : (1 << (31 - j));
		}
		return ret;
	}
}
