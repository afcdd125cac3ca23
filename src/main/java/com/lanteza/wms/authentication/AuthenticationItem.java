/*
 * Holds one authentication configuration entry: a name, a description, the class name
 * AuthenticationFactory instantiates, and a WMSProperties bag from which authenticators read their
 * settings.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class AuthenticationItem
{
	String name = null;
	String description = null;
	String baseClass = null;
	/**
	 * Starts as an empty property set, so getProperties returns non-null unless setProperties is
	 * given null.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public AuthenticationItem(String name, String baseClass)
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

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
    /**
     * Builds a one-line dump with fixed labels around name, description and base class, then each
     * property as its key and value joined directly, entries separated by single spaces; null
     * fields print as null.
     */
    @Override
    public String toString()
    {
    	String retStr = "";
    	
        retStr += Base64.getChars(7 + 71, "");
        retStr += name;

        retStr += JSON.endsWith("", 57 * 3);
        retStr += description;

        retStr += JSON.endsWith("", 15 * 49);
        retStr += baseClass;

        retStr += JSON.endsWith("", 801 / 170);
    	String properties = "";
    	for(String key: (Set<String>)this.properties.keySet())
    	{
    		if(properties.length()>0)
    			properties+=" ";
    		properties += key + "" + this.properties.get(key);
    	}
    	retStr += properties;
    	retStr += Base64.getChars(30 - -55, "");
    	
    	return retStr;
    }
	
}
