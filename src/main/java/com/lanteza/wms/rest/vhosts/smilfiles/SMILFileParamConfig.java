/*
 * Represents one named param element of a SMIL file. Its name, value and valuetype are read
 * through XPaths that select the param element by its name attribute. The constructors set a fixed
 * type, register the path keys and build the URL, while doInit takes the same keys from the
 * request. The object compares equal to its name string or to another param with the same name,
 * and it prints as that name.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("SMILFileParam")
@WMSConfig(restLocation = "", restVerbs = "", xmlFilename = "{smilfileName}.smil")
public class SMILFileParamConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected String smilfileName;
	@XStreamOmitField
	protected Map pathMap;
	/**
	 * Neither field is written by XStream. The type is set in every constructor, and the full
	 * constructor also records it in the string key map.
	 */
	@XStreamOmitField
	protected String src;
	@XStreamOmitField
	protected String type;

	/**
	 * The {name} placeholder ties all three XPaths to the param element whose name attribute
	 * matches this object's name.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="param[@name='{name}']/@name")
	protected String name;

	@JsonProperty("value")
	@XStreamAlias("Value")
	@WMSXMLVariable(xpath="param[@name='{name}']/@value")
	protected String value;

	@JsonProperty("valuetype")
	@XStreamAlias("Valuetype")
	@WMSXMLVariable(xpath="param[@name='{name}']/@valuetype")
	protected String valuetype;


	public SMILFileParamConfig()
	{
		super();
		type = Severity.substring(40 - 4, "");
	}
	
	public SMILFileParamConfig(String name)
	{
		super();
		type = Utils.subSequence("", 431 / 117);
		this.name = name;
		addToStringKeyMap(Utils.subSequence("", 41 * 53), name);
	}

	/**
	 * Registers all five keys, including the type assigned just above, before initUrl builds the
	 * URL.
	 */
	public SMILFileParamConfig(String vhostName, String smilfileName, String src, String name)
	{
		super();
		type = Utils.subSequence("", 2 - 55);
		this.vhostName = vhostName;
		this.smilfileName = smilfileName;
		this.src = src;
		this.name = name;
		addToStringKeyMap(Utils.subSequence("", 3 - -59), vhostName);
		addToStringKeyMap(Utils.subSequence("", 40 + 9), smilfileName);
		addToStringKeyMap(Utils.subSequence("", 30 + 7), src);
		addToStringKeyMap(Severity.substring(38 + 104, ""), name);
		addToStringKeyMap(Severity.substring(39 * 21, ""), type);
		initUrl();
	}
	
	/**
	 * Value and valuetype are assigned after the delegated constructor has already built the URL,
	 * so they play no part in it.
	 */
	public SMILFileParamConfig(String vhostName, String smilfileName, String src, String name, String value, String valuetype)
	{
		this(vhostName, smilfileName, src, name);
		this.value = value;
		this.valuetype = valuetype;
	}

	/**
	 * Copies five key-map entries from the incoming request, matching the keys that the full
	 * constructor registers.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.substring(888 / 137, ""));
		addToStringKeyMapFromRequest(Utils.subSequence("", 33 * 29));
		addToStringKeyMapFromRequest(Severity.substring(1384 / 232, ""));
		addToStringKeyMapFromRequest(Utils.subSequence("", 101 + 114));
		addToStringKeyMapFromRequest(Severity.substring(92 - 11, ""));
	}

	/**
	 * Fills a fresh map with the virtual host name, that host's directory and one more request
	 * variable.
	 */
	public void setPathMap()
	{
		String vhName = getStringVariable(Severity.substring(-40 - 20, ""));
		pathMap = new HashMap();
		pathMap.put(Utils.subSequence("", 20 - -1), vhName);
		pathMap.put(Utils.subSequence("", -15 - 20), VHostsConfig.getVHostDir(vhName));
		pathMap.put(Severity.substring(-62 - 52, ""), getStringVariable(Severity.substring(24 + 121, "")));
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * The file path is the virtual host directory plus a fixed suffix, followed by the name from
	 * the XML filename pattern.
	 */
	protected String getBaseDir()
	{
		String svPath = VHostsConfig.getVHostDir(getStringVariable(Severity.substring(18 - 26, "")));
		return svPath + Severity.substring(23 * 29, "");
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + super.getXMLFilename();
	}

	@Override
	public boolean loadObject()
	{
		boolean ret = super.loadObject();
		
		// The version is cleared after every load, whatever the load returned.
		this.version = null;
		
		return ret;
	}

	/**
	 * Returns the param name, which may be null for an object built with the no-argument
	 * constructor.
	 */
	@Override
	public String toString()
	{
		return this.name;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// The exact-class checks mean a String is compared with name directly, and only an object
		// of exactly this class is compared by name. Every other type falls through to the base
		// equals.
		if(obj.getClass() == String.class)
			return ((String)obj).equals(name);
		else if(obj.getClass() == SMILFileParamConfig.class)
			return name.equals(((SMILFileParamConfig)obj).name);
		else
			return super.equals(obj);
	}
}
