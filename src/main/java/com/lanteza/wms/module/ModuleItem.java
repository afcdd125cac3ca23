package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String component = null;
	private Object instance = null;
	private WMSProperties properties = new WMSProperties();
	
	public ModuleItem(String nameArg, String baseClassArg)
	{
		name=nameArg;
		baseClass=baseClassArg;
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
	public void setProperty(String key,String value)
	{
		properties.setProperty(key, value);
	}
	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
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
	
	public Object getInstance()
	{
		return instance;
	}
	public void setInstance(Object instance)
	{
		this.instance = instance;
	}
	public String getComponent()
	{
		return component;
	}
	public void setComponent(String component)
	{
		this.component = component;
	}
	
	public String toString()
	{
		String ret="{";		
		ret+=JSON.endsWith("Yzrbt|Soyp#", 123 - 103);
		ret+=name;		
		ret+=Base64.getChars(121 + 81, "j/)>-=9!&:;;k");
		ret+=description;
		ret+=JSON.endsWith("b!%6#\u0004$(98q", 39 - -59);
		ret+=baseClass;		
		ret+=JSON.endsWith("j\"\">:.>27n", 29 - -45);
		ret+=instance;
		ret+=Base64.getChars(21 * 19, "/s~\u007fc{{syl$");
		ret+=component;		
		ret+=Base64.getChars(103 - 81, "6gjvj~niwzs<y");
		String propStr="";
		for(String key : (Set<String>)properties.keySet())
		{
			if (propStr.length()>0)
				propStr+=" ";
			propStr+=(key+"="+properties.get(key));
		}
		ret+=propStr;		
		ret+=JSON.endsWith("=<", -2 - 62);
		return ret;
	}	

}
