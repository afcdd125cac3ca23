/*
 * Holds the advanced DVR settings of one application and serves them as a REST resource at the
 * dvr/adv path that supports GET and PUT, backed by Application.xml. Each setting field links an
 * advanced-setting entry in the DVR section to a same-named property under the DVR root, with a
 * declared default, and XStream omits all of the fields. subConstructor registers one path for
 * undocumented properties. loadObject strips three settings that the basic DVR configuration
 * already exposes. The two getObjectFromREST overloads build the URL, optionally add a query
 * string, and fetch through the base class.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)
@XStreamAlias("DVRAdv")
@WMSDescription(text="Application Advanced DVR", get="Retrieves the advanced DVR configuration for the specified Application", put="Updates the advanced DVR configuration for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/dvr/adv", restVerbs="GET,PUT", xmlFilename="Application.xml")
public class DVRConfigAdv extends ApplicationConfigAdvBase
{	
	/**
	 * Has no setting annotation, so it is neither an advanced setting nor an XML property, and
	 * XStream omits it.
	 */
	@XStreamOmitField
	protected String name;

	/**
	 * Here hasDefault=true declares 300000 as this setting's default. The fields below follow the
	 * same pattern with their own defaults.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "streamTimeout", defaultInt=300000, hasDefault=true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "streamTimeout")
	protected int streamTimeout;		
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrMinimumAvailableChunks", defaultInt=3, hasDefault=true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrMinimumAvailableChunks")
	protected int dvrMinimumAvailableChunks;		
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrChunkGroupingSeconds", defaultInt=600, hasDefault=true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrChunkGroupingSeconds")
	protected int dvrChunkGroupingSeconds;		
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrAppendDiscontinuityDelta", defaultInt=0, hasDefault=true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrAppendDiscontinuityDelta")
	protected int dvrAppendDiscontinuityDelta;		
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrMaxChunkLogCount", defaultInt=10, hasDefault=true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrMaxChunkLogCount")
	protected int dvrMaxChunkLogCount;		
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrMaxRecountDurationLogCount", defaultInt=30, hasDefault=true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrMaxRecountDurationLogCount")
	protected int dvrMaxRecountDurationLogCount;		
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrAudioOnlyChunkTargetDuration", defaultInt=2000, hasDefault=true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrAudioOnlyChunkTargetDuration")
	protected int dvrAudioOnlyChunkTargetDuration;		
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrChunkDurationMinimum", defaultInt=1500, hasDefault=true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrChunkDurationMinimum")
	protected int dvrChunkDurationMinimum;		
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrWaitForCodecTime", defaultInt=8000, hasDefault=true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrWaitForCodecTime")
	protected int dvrWaitForCodecTime;		
	
	/**
	 * All three record flags (video, audio, data) are declared with a default of true.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "recordVideo", defaultBoolean=true, hasDefault=true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "recordVideo")
	protected boolean recordVideo;		
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "recordAudio", defaultBoolean=true, hasDefault=true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "recordAudio")
	protected boolean recordAudio;		
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "recordData", defaultBoolean=true, hasDefault=true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "recordData")
	protected boolean recordData;		
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrAllowableAVPacketDelta", defaultInt=2000, hasDefault=true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrAllowableAVPacketDelta")
	protected int dvrAllowableAVPacketDelta;		
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrPacketSortTime", defaultInt=0, hasDefault=true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrPacketSortTime")
	protected int dvrPacketSortTime;		
	
	/**
	 * The default is an empty string rather than null.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrPlaylistRequestDelegate", defaultString="", hasDefault=true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrPlaylistRequestDelegate")
	protected String dvrPlaylistRequestDelegate;		
	
	/**
	 * The default "2.0" is kept as a string, not a number.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrSanJosePlaylistVersion", defaultString="2.0", hasDefault=true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrSanJosePlaylistVersion")
	protected String dvrSanJosePlaylistVersion;		

	public DVRConfigAdv()
	{
		super();
	}
	
	public DVRConfigAdv(String vhostName, String appName) 
	{
		super(vhostName, appName);
	}
	
	/**
	 * The base runs first. The list is then replaced by a new one holding a single path, so any
	 * paths the base put in the field are discarded.
	 */
	@Override
	protected void subConstructor(boolean fromREST)
	{
		super.subConstructor(fromREST);
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.subSequence("", 6 + 42));
	}	

	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = super.hasWarnings();

		return hasWarnings;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);
	
		return isValid;
	}

	/**
	 * The base result is returned unchanged, and the three removals happen only when the base load
	 * reported success.
	 */
	@Override
	public boolean loadObject()
	{
		boolean ok = super.loadObject();
		if(ok)
		{
			// dvrEncryptionSharedSecret, startRecordingOnStartup and dvrMediaCacheEnabled are
			// fields of the basic DVR configuration, so removing them here keeps them off the
			// advanced list. The section key of each call comes from Utils.subSequence or
			// Severity.substring.
			removeAdvSetting(Utils.subSequence("", 93 + 89), "dvrEncryptionSharedSecret");
			removeAdvSetting(Severity.substring(74 + 67, ""), "startRecordingOnStartup");
			removeAdvSetting(Severity.substring(-45 + 119, ""), "dvrMediaCacheEnabled");
		}
		
		return ok;
	}	
	
	/**
	 * Passes an empty params string, so the URL gets no query string.
	 */
	public static DVRConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity serverDetails)
	{
		return getObjectFromREST(vhostName, appName, "", serverDetails);
	}
	
	public static DVRConfigAdv getObjectFromREST(String vhostName, String appName, String params, WMSClientSecurity serverDetails)
	{
		HashMap<String, String> restFields = new HashMap<String, String>();
		restFields.put(Utils.subSequence("", 39 * 7), vhostName);
		restFields.put(Utils.subSequence("", 39 - -60), appName);

		String url = DVRConfigAdv.getUrl(restFields, DVRConfigAdv.class);
		// A null or empty params leaves the URL as it is. For example, params "a=1" turns url into
		// url + "?a=1", and the caller must supply the string already encoded.
		if(params != null && !params.isEmpty())
			url = url + "?" + params;
		// The cast relies on the base fetch having built the object as the DVRConfigAdv class
		// passed to it.
		return (DVRConfigAdv)DVRConfigAdv.getObjectFromREST(url, DVRConfigAdv.class, serverDetails);
	}
}
