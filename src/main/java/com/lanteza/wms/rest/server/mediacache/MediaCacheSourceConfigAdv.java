/*
 * Reads and writes the advanced settings of one named MediaCache source, backed by MediaCache.xml
 * and exposed at a REST location keyed by server and source name. Each setting field is bound
 * either to an XPath text node under the MediaCacheSource element whose Name equals the sourceName
 * key, or to a named property under that element. Each setting is also tagged with a section name:
 * MediaCacheSource, FileSource or HTTPSource. The key comes from the constructor or, for a REST
 * request, from doInit. getDefaultConfigBaseAdv and getDefalutXMLFilename decide where default
 * values come from, and the static getObjectFromREST helpers fetch an instance by URL.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

/**
 * Every field below is marked XStreamOmitField, and Jackson auto-detection is switched off for
 * fields, getters, setters and creators, so no field here reaches XStream or Jackson output
 * through those routes.
 */
@XStreamAlias("MediaCacheSourceAdv")
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacache/sources/{sourceName}/adv", 
	restVerbs = "GET,PUT,POST",
	xmlFilename = "MediaCache.xml")
@WMSDescription(
		text = "Server MediaCache Source, advanced settings",
		get = "Retrieves the specified advanced MediaCache Source configuration",
		post = "Adds the specified advanced MediaCache Source configuration",
		put = "Updates the specified advanced MediaCache Source configuration"
	)
 
public class MediaCacheSourceConfigAdv extends ConfigBaseAdv
{
	@XStreamOmitField
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
	protected String sourceName;

	/**
	 * Read from the source's Type node and used only to choose defaults in
	 * getDefaultConfigBaseAdv; it has no setter.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
	protected String type;

	/**
	 * Held as a String, while the other numeric settings are int.
	 */
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName="MediaCacheSource", name="defaultBlockSize")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/DefaultBlockSize/text()")
	protected String defaultBlockSize;

	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName="MediaCacheSource", name="readAhead")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAhead/text()")
	protected boolean readAhead;

	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName="MediaCacheSource", name="readAheadThreshold")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAheadThreshold/text()")
	protected int readAheadThreshold;

	/**
	 * Unlike the fields above, this and the following fields use WMSXMLProperty (a named property
	 * under the source element) rather than an XPath text node. It is grouped under the FileSource
	 * section, while the rest are under HTTPSource.
	 */
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName="FileSource", name="fileReadRetries")
    @WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="fileReadRetries")
	protected int fileReadRetries;
	
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="httpReadTimeout")
    @WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpReadTimeout")
	protected int httpReadTimeout;
	
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="maxPoolSize")
    @WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="maxPoolSize")
	protected int maxPoolSize;
	
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="httpConnectionTimeout")
    @WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpConnectionTimeout")
	protected int httpConnectionTimeout;
	
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="httpReadRetries")
    @WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpReadRetries")
	protected int httpReadRetries;
	
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="httpSendBufferSize")
    @WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpSendBufferSize")
	protected int httpSendBufferSize;
	
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="httpReceiveBufferSize")
    @WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpReceiveBufferSize")
	protected int httpReceiveBufferSize;
	
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="closeConnectOnBadContentLength")
    @WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="closeConnectOnBadContentLength")
	protected boolean closeConnectOnBadContentLength;
	
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="proxyHost")
    @WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="proxyHost")
	protected String proxyHost;
	
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="proxyPort")
    @WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="proxyPort")
	protected int proxyPort;
	
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName="HTTPSource", name="requestFullURL")
    @WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="requestFullURL")
	protected boolean requestFullURL;

	public MediaCacheSourceConfigAdv() {
	}

	/**
	 * Stores the name, registers a field key mapped to itself, and records the source name under a
	 * string key before initUrl runs, so the URL is built after the key map already holds the
	 * name.
	 */
	public MediaCacheSourceConfigAdv(String sourceName) {
		this.sourceName = sourceName;
		String fieldKey = Utils.subSequence("", 21 + 45);
		addFieldForKeyMap(fieldKey, fieldKey);
		addToStringKeyMap(Utils.subSequence("", 875 / 179), sourceName);
		initUrl();
	}

	/**
	 * For instances created to serve a REST call, the source key is taken from the incoming
	 * request instead of a constructor argument.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.substring(13 + 65, ""));
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	
	/**
	 * Replaces whatever list the base class set up with a fresh list holding a single path.
	 */
	@Override
	protected void subConstructor(boolean fromREST) {
		super.subConstructor(fromREST);
		super.pathsForUndocumentedProperties = new ArrayList<String>();
		super.pathsForUndocumentedProperties.add(Severity.substring(568 / 144, ""));
	}

	/**
	 * Both overrides only delegate to ConfigBaseAdv and add no checks of their own.
	 */
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}	

	/**
	 * Starts from the base default and replaces it with the first matching case. The source name
	 * is tested first; only if it does not match is the type compared against three constants, in
	 * order. For example, a type equal to the second constant yields an instance built with the
	 * name passed at that branch. If nothing matches, the base default is returned unchanged.
	 */
	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv() {
		ConfigBaseAdv defaultObject = super.getDefaultConfigBaseAdv();
		
		if (sourceName.equals(Severity.substring(45 * 37, "")))
		{
			defaultObject = new MediaCacheSourceConfigAdv(Utils.subSequence("", 61 * 19));
		}
		else if (type.equals(Severity.substring(894 / 146, "")))
		{
			defaultObject = new MediaCacheSourceConfigAdv(Utils.subSequence("", 22 - -4));
		}
		else if (type.equals(Utils.subSequence("", 112 + 6)))
		{
			defaultObject = new MediaCacheSourceConfigAdv(Severity.substring(-16 - -47, ""));
		}
		else if (type.equals(Utils.subSequence("", 20 + 102)))
		{
			defaultObject = new MediaCacheSourceConfigAdv(Severity.substring(31 * 39, ""));
		}
		
		return defaultObject;
	}

	/**
	 * Sources with the one matching name keep the base class's default file name; every other
	 * source uses a fixed alternative name.
	 */
	@Override
	protected String getDefalutXMLFilename() {
		if (sourceName.equals(Severity.substring(9 - -14, "")))
			return super.getDefalutXMLFilename();		
		else
			return Severity.substring(-25 - -53, "");
	}
	
	/**
	 * Substitutes the source name into this class's REST URL, fetches the object there, and casts
	 * the result.
	 */
	public static MediaCacheSourceConfigAdv getObjectFromREST(String sourceName, WMSClientSecurity clientSecurity)
	{
		String mediaCacheSourceConfigAdvURL = getUrl(Utils.subSequence("", 20 + 112), sourceName, MediaCacheSourceConfigAdv.class);
		return (MediaCacheSourceConfigAdv) getObjectFromREST(mediaCacheSourceConfigAdvURL, MediaCacheSourceConfigAdv.class, clientSecurity);
	}
	
	/**
	 * A null or empty suffix leaves the URL as built. Any other suffix is appended directly with
	 * no separator added, so the caller must include any leading slash or query mark.
	 */
	public static MediaCacheSourceConfigAdv getObjectFromREST(String name, String suffix, WMSClientSecurity clientSecurity)
	{
		String url = getUrl(Severity.substring(16 + 65, ""), name, MediaCacheSourceConfigAdv.class);
		if (suffix != null && !suffix.isEmpty())
			url = url + "" + suffix;
		return (MediaCacheSourceConfigAdv) getObjectFromREST(url, MediaCacheSourceConfigAdv.class, clientSecurity);
	}
}
