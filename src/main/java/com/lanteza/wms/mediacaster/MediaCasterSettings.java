package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/**
 * Settings of a virtual host's media caster connections: processor count and socket settings.
 */
public class MediaCasterSettings
{
	/**
	 * One more than the processors the JVM reports, for example 9 on an 8-core machine.
	 */
	private int mediaCasterProcessorCount = Runtime.getRuntime().availableProcessors() + 1;
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		// Callers change the socket settings on the returned object itself.
		return mediaCasterHostPortConfig;
	}
}
