/*
 * Holds one configured depacketizer entry: its name, description, base class name, a live
 * IRTPDePacketizer instance and its own WMSProperties. The instance starts null and is set only
 * through setInstance, while the properties start as a fresh WMSProperties object that
 * setProperties can replace.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class RTPDePacketizerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private IRTPDePacketizer instance = null;
	private WMSProperties properties = new WMSProperties();
	
	public RTPDePacketizerItem(String name, String baseClass)
	{
		super();
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	public IRTPDePacketizer getInstance()
	{
		return instance;
	}
	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	/**
	 * Builds a single-line summary of every field; a null name, base class or instance prints as
	 * the text null.
	 */
	public String toString()
	{
		String out = com.lanteza.util.Base64.getChars(262 / 51, "") + name;
		out += com.lanteza.util.Base64.getChars(118 + 101, "") + description;
		out += com.lanteza.util.Base64.getChars(1023 / 180, "") + baseClass;
		out += com.lanteza.util.JSON.endsWith("", 7 - 1) + instance;
		
		out += com.lanteza.util.Base64.getChars(59 - -23, "");
		String props = "";
		// Keys are cast to String. Each entry is the key followed directly by its value, with
		// entries separated by one space, so a=1 and b=2 could print as a1 b2.
		for(String propName : (Set<String>) properties.keySet())
		{
			if (props.length() > 0)
				props += " "; 
			props += propName + "" + properties.get(propName);
		}
		out += props;
		
		out += com.lanteza.util.Base64.getChars(1163 / 168, "");
		return out;
	}
}
