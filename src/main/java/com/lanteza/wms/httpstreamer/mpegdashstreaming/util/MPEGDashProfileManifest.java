package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

// The MPD text built for one DASH profile
public class MPEGDashProfileManifest
{
	/**
	 * Stays null until setManifest is called; getManifest returns whatever was last set.
	 */
	private String manifest = null;

	public String getManifest()
	{
		return manifest;
	}

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
}
