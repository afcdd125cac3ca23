/*
 * Holds one recorder entry's name, description, base class and a WMSProperties map, exposed
 * through plain getters and setters. toString joins the fields between text pieces returned by
 * JSON.endsWith and Base64.getChars.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem
{
	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty map, so toString can loop over it without first calling setProperties.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	public DvrRecorderItem(String name, String baseClass)
	{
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
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	@Override
	public String toString()
	{
		String ret = "{" + JSON.endsWith("UdaFpuxj}\u007fiUi{r}", 177);
		ret += name;
		ret += Base64.getChars(-28, "d!#4+;#;8$!!m");
		ret += description;
		ret += Base64.getChars(3, "#fdubKekx\u007f0");
		ret += baseClass;
		ret += JSON.endsWith("1ba{eselp\u007fh!f", -79);
		String props = "";
		// Pairs are written as key=value, with a space only between pairs, in keySet order; e.g.
		// keys a→1 and b→2 give "a=1 b=2", and an empty map gives "".
		for(String key: (Set<String>) properties.keySet())
		{
			if (props.length() > 0)
				props += " ";
			props += key + "=" + properties.get(key);
		}
		ret += props + Base64.getChars(5, "x{");
		return ret;
	}
}
