package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

/**
 * LiveStreamTranscoderItem stores the settings needed to load an instance of a transcoder.<p>
 */ 
public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";

	/**
	 * Class constructor.
	 * @param name
	 * @param baseClass
	 */
	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append(JSON.endsWith("", 105 + 88));		
		s.append(JSON.endsWith("", 276 / 71)+name+JSON.endsWith("", -46 - 33));
		s.append(Base64.getChars(60 - 28, "")+description+Base64.getChars(33 * 7, ""));
		s.append(JSON.endsWith("", 115 + 35)+baseClass+"");
		s.append("");
		return s.toString();
	}	
	
	/**
	 * Returns the name of this transcoder instance
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Set the name of this transcoder instance
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the description of this transcoder parameters instance
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Set the description of this transcoder parameters instance
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/**
	 * Returns the properties for this transcoder instance
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Set the properties for this transcoder instance
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	/**
	 * Returns the base class for this transcoder instance
	 */
	
	public String getBaseClass()
	{
		return baseClass;
	}

	/**
	 * Set the base class for this transcoder instance
	 */
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}


}
