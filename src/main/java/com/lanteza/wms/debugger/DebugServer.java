package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * Settings of the debug server (DebuggerUtils.loadConfigFile fills its properties).
 */
public class DebugServer
{
	/**
	 * getProperties returns this same object, so callers fill and change it in place.
	 */
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
