/*
 * Holds fields only, with no logic. Defaults are a 1:1 aspect ratio and a 30000/1001 time base,
 * about 29.97 frames per second.
 */
package com.lanteza.wms.media.h263;

// a decoded H.263 or Sorenson Spark picture header
public class H263Frame
{
	public int escape_code_type = 0;
	public int timeStamp = 0;
	public int format = 0;
	public int width = 0;
	public int height = 0;
	public int frameType = 0;
	public int qscale = 0;
	public int unrestrictedMotionVector = 0;
	public int aspect_ratio_info = 0;
	public int aspect_ratio_num = 1;
	public int aspect_ratio_den = 1;
	public int time_base_num = 30000;
	public int time_base_den = 1001;
}
