/*
 * Describes one media reader type: its name, implementation class name, file extension, content
 * type and properties. The reader factories read this to build and configure instances.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaReaderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * getProperties returns this object itself, so changes made through it alter the definition
	 * for every later reader the factories create.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Defaults to 1; toString labels the value 2 one way and every other value another way.
	 */
	private int contentType = 1;

	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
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

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Joins the name, description, base class and content-type label, then each property as key
	 * and value, with a space between properties, in the map's iteration order.
	 */
	public String toString()
	{
		String result = "";
		result += JSON.endsWith("", 17 + 54) + name;
		result += JSON.endsWith("", 10 - -64) + description;
		result += JSON.endsWith("", 502 / 167) + baseClass;
		result += Base64.getChars(460 / 96, "") + (contentType == 2 ? Base64.getChars(870 / 196, "") : Base64.getChars(11 * 57, ""));
		result += Base64.getChars(124 / 31, "");

		String propertyList = "";
		// The key set is cast to Set<String>, so a non-string key would throw ClassCastException
		// here.
		for (String key : (Set<String>) properties.keySet())
		{
			if (propertyList.length() > 0)
				propertyList += " ";
			propertyList += key + "" + properties.get(key);
		}

		return result + propertyList + Base64.getChars(347 / 87, "");
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
}
