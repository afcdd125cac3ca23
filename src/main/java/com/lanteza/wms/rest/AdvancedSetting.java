/*
 * Carries one advanced setting as a plain data object that Jackson (JSON) and XStream (XML)
 * convert to and from request and response bodies. Automatic detection is switched off, so Jackson
 * maps only the fields marked with @JsonProperty, and XStream uses the capitalised element names
 * of the aliases.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * One advanced setting of a {@link ConfigBaseAdv}: a documented field (see {@link WMSXMLAdvSetting}) or an
 * undocumented property found in the XML file, with its section, type, value and default.
 */
@XStreamAlias("AdvancedSetting")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class AdvancedSetting
{
	/**
	 * Starts false, while canRemove and documented start true; JSON that leaves a property out
	 * keeps these starting values.
	 */
	@JsonProperty("enabled")
	@XStreamAlias("Enabled")
	public boolean enabled = false;

	@JsonProperty("canRemove")
	@XStreamAlias("CanRemove")
	public boolean canRemove = true;

	@JsonProperty("name")
	@XStreamAlias("Name")
	public String name;

	@JsonProperty("value")
	@XStreamAlias("Value")
	public String value;

	@JsonProperty("defaultValue")
	@XStreamAlias("DefaultValue")
	public String defaultValue;

	@JsonProperty("type")
	@XStreamAlias("Type")
	public String type;

	@JsonProperty("sectionName")
	@XStreamAlias("SectionName")
	public String sectionName;

	@JsonProperty("section")
	@XStreamAlias("Section")
	public String section;

	@JsonProperty("documented")
	@XStreamAlias("Documented")
	public boolean documented = true;

	@Override
	public String toString()
	{
		// One-line text of every field except canRemove, for log messages.
		return "section=" + section + " sectionName=" + sectionName + " name=" + name + " type=" + type + " value=" + value + " default=" + defaultValue + " enabled=" + enabled + " documented=" + documented;
	}
}
