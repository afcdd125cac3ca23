/*
 * Pairs the bitrate string and FourCC code of one data track quality level, both fixed when it is
 * built.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

public class SmoothStreamingDataTrackQualityLevel
{
	private String bitrate = null;
	private String fourCC = null;

	public SmoothStreamingDataTrackQualityLevel(String bitrate, String fourCC)
	{
		this.bitrate = bitrate;
		this.fourCC = fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public String getFourCC()
	{
		return fourCC;
	}
}
