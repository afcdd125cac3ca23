/*
 * Holds the advanced media cache settings from MediaCache.xml, available over REST for GET, PUT
 * and POST. Each field pairs an advanced-setting name in the mediaCache section with an XPath in
 * the file. Every field is left out of XStream output, so the values are carried by the
 * advanced-settings mapping of ConfigBaseAdv rather than as plain elements. subConstructor adds
 * one path to the list of undocumented properties after the base setup. Two getObjectFromREST
 * variants fetch the resource, and one of them appends an optional query string.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("MediaCacheAdv")
@WMSDescription(text = "Server advanced MediaCache", get = "Retrieves the advanced MediaCache configuration", put = "Updates the advanced MediaCache configuration", post = "Adds an advanced MediaCache configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacache/adv", restVerbs = "GET,PUT,POST", xmlFilename = "MediaCache.xml")
public class MediaCacheConfigAdv extends	ConfigBaseAdv
{
	
	/**
	 * Reached through the mediaCache advanced setting named gcFrequency and stored in the
	 * GCFrequency element. It is an int, so the text read from the file must be a whole number.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "gcFrequency")
	@WMSXMLVariable(xpath = "/Root/MediaCache/GCFrequency/text()")
	protected int gcFrequency;

	/**
	 * onStartReloadCache and onStartReloadCacheVerifySource have no accessors in this class, so
	 * they can be reached only through the annotated setting mapping.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "onStartReloadCache")
	@WMSXMLVariable(xpath = "/Root/MediaCache/OnStartReloadCache/text()")
	protected boolean onStartReloadCache;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "onStartReloadCacheVerifySource")
	@WMSXMLVariable(xpath = "/Root/MediaCache/OnStartReloadCacheVerifySource/text()")
	protected boolean onStartReloadCacheVerifySource;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "addFileExtensionIfNeeded")
	@WMSXMLVariable(xpath = "/Root/MediaCache/AddFileExtensionIfNeeded/text()")
	protected boolean addFileExtensionIfNeeded;

	/**
	 * The two URL-escape flags map to separate XML elements and are read and written independently
	 * of each other.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "urlEscapeStreamNameSpaces")
	@WMSXMLVariable(xpath = "/Root/MediaCache/URLEscapeStreamNameSpaces/text()")
	protected boolean urlEscapeStreamNameSpaces;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "urlEscapeStreamNameAll")
	@WMSXMLVariable(xpath = "/Root/MediaCache/URLEscapeStreamNameAll/text()")
	protected boolean urlEscapeStreamNameAll;

	public MediaCacheConfigAdv()
	{
		initUrl();
	}

	@Override
	protected void subConstructor(boolean fromREST)
	{
		// The base subConstructor runs first. The list is then replaced, so any paths the base
		// step set for undocumented properties are dropped, and only the single entry added here
		// remains.
		super.subConstructor(fromREST);
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.subSequence("", 798 / 151));
	}
	
	public int getGcFrequency()
	{
		return gcFrequency;
	}

	public void setGcFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isUrlEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setUrlEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isUrlEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setUrlEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	/**
	 * Delegates unchanged to ConfigBaseAdv, unlike MediaCacheConfig, which always answers false.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		return super.isValid(constraintContext);
	}

	static public MediaCacheConfigAdv getObjectFromREST(WMSClientSecurity security)
	{
		return (MediaCacheConfigAdv) getObjectFromREST(getUrl(MediaCacheConfigAdv.class), MediaCacheConfigAdv.class, security);
	}

	static public MediaCacheConfigAdv getObjectFromREST(String queryString, WMSClientSecurity security)
	{
		String restUrl = getUrl(MediaCacheConfigAdv.class);
		// A null or empty query string leaves the URL unchanged. Otherwise the string is appended
		// after a question mark, so a query of a=1 gives the base URL followed by ?a=1.
		if (queryString != null && !queryString.isEmpty())
			restUrl += "?" + queryString;
		return (MediaCacheConfigAdv) getObjectFromREST(restUrl, MediaCacheConfigAdv.class, security);
	}

}
