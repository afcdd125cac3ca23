/*
 * Summarises one application for list responses: the superclass holds its name and REST URI, and
 * this class adds the app type and three flags for DRM, DVR and transcoding. The three-argument
 * constructor derives those flags from an ApplicationConfig. The Jackson and XStream annotations
 * fix each field's JSON and XML names, and the no-argument constructor and setters let those
 * libraries rebuild the object.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;

public class AppShortObject extends ShortObject
{
	@XStreamAlias("AppType")
	@JsonProperty("appType")
	protected String appType;

	@XStreamAlias("DVREnabled")
	@JsonProperty("dvrEnabled")
	protected Boolean dvrEnabled;
   
	@XStreamAlias("DRMEnabled")
    @JsonProperty("drmEnabled")
 	protected Boolean drmEnabled;
    
	@XStreamAlias("TranscoderEnabled")
    @JsonProperty("transcoderEnabled")
 	protected Boolean transcoderEnabled;
    
	public AppShortObject()
	{
		super();
	}

	public AppShortObject(String appName, ApplicationConfig appInfo, String restURI)
	{
		super(appName, restURI);
	
		this.appType = appInfo.appType;

		// Starts false and is OR-ed with one membership test per DRM module constant, so any one
		// of the three listed modules turns it on; a null module list leaves it false.
		drmEnabled=false;
		if(appInfo.getModules()!=null){
			drmEnabled |= appInfo.getModules().contains(DRMConfig.drmEZDRMMod);
			drmEnabled |= appInfo.getModules().contains(DRMConfig.drmBUYDRMMod);
			drmEnabled |= appInfo.getModules().contains(DRMConfig.drmVerimatrixMod);
		}
		
		transcoderEnabled=false;
		// True only when the live transcoder setting, lowercased, equals a looked-up string
		// exactly; a missing transcoder config or setting leaves it false.
		if(appInfo.transcoderConfig!=null && appInfo.transcoderConfig.getLiveStreamTranscoder()!=null)
			transcoderEnabled=appInfo.transcoderConfig.getLiveStreamTranscoder().toLowerCase().equals(Severity.substring(58 - 53, ""));

		dvrEnabled=false;
		if(appInfo.streamConfig!=null && appInfo.streamConfig.getLiveStreamPacketizer()!=null){
			// Set when the packetizer setting contains any of three looked-up strings as a
			// substring, so a setting that lists several packetizers can still match; a missing
			// stream config or setting leaves it false.
			dvrEnabled |= appInfo.streamConfig.getLiveStreamPacketizer().contains(Utils.subSequence("", 51 * 11));
			dvrEnabled |= appInfo.streamConfig.getLiveStreamPacketizer().contains(Utils.subSequence("", 59 * 39));
			dvrEnabled |= appInfo.streamConfig.getLiveStreamPacketizer().contains(Utils.subSequence("", 35 * 33));
		}

	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public Boolean getDvrEnabled() {
		return dvrEnabled;
	}

	public void setDvrEnabled(Boolean dvrEnabled) {
		this.dvrEnabled = dvrEnabled;
	}
	
	public Boolean getDrmEnabled() {
		return drmEnabled;
	}

	public void setDrmEnabled(Boolean drmEnabled) {
		this.drmEnabled = drmEnabled;
	}
	
	public Boolean getTranscoderEnabled() {
		return transcoderEnabled;
	}

	public void setTranscoderEnabled(Boolean transcoderEnabled) {
		this.transcoderEnabled = transcoderEnabled;
	}

	/**
	 * Adds the app type to the superclass comparison, and expects other to be an AppShortObject
	 * whose appType is not null.
	 */
	@Override
	public boolean equals(Object other)
	{
		return super.equals(other)
				& this.appType.equals(((AppShortObject) other).appType);
	}

}
