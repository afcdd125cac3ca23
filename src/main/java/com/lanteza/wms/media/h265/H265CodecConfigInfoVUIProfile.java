package com.lanteza.wms.media.h265;

// the fields of an H.265 SPS vui_parameters() that give display size and frame rate
public class H265CodecConfigInfoVUIProfile
{
	/**
	 * The tick and time scale fields stay 0 unless vui_timing_info_present_flag is 1.
	 */
	public int aspect_ratio_info_present_flag = 0;
	public int aspect_ratio_idc = 0;
	public int sar_width = 0;
	public int sar_height = 0;
	public int vui_timing_info_present_flag = 0;
	public int vui_num_units_in_tick = 0;
	public int vui_time_scale = 0;
}
