package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/**
 * One performance test of the performance settings: its name, its type and its properties.
 */
public class PerformanceTest
{
	private String name = null;
	private String type = null;
	/**
	 * Each test has its own property set, empty at first; callers fill it through getProperties.
	 */
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String type)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
