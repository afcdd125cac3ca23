/*
 * Holds the Smooth Streaming settings for one application instance. The fields start with built-in
 * defaults, and init first runs the base init, then overrides each field from the application's
 * properties, passing the current value as the fallback so an absent property keeps the default.
 * init also creates the authentication handler from the configured method and merges any custom
 * HTTP headers and query-string removal rules. The getters and setters expose these values to
 * other streaming code, and a setter called after init replaces the property-derived value.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{	
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final String DEFAULT_CACHECONTROLDATACHUNK = "";
	/**
	 * Used only as the starting value of minPlaylistStartDuration before init reads the property.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";

	// Private Fields
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * The default is 100 (66 + 34) unless the property overrides it.
	 */
	private int keyFrameAlignmentTolerance = 66 + 34;
	/**
	 * 43 <= 44 is true, so the default is true.
	 */
	private boolean smoothStreamingUseSMILBitrates = 43<=44?true:false;
	private String h264CodecId = JSON.endsWith("", 59*51);
	private String cacheControlPlaylist = JSON.endsWith("", 41 + 99);
	private String cacheControlMediaChunk = Base64.getChars(-29 - 1, "");
	private String cacheControlDataChunk = JSON.endsWith("", 582/105);
	/**
	 * Stays null until init builds it, so callers of getAuthenticateHandler before init get null.
	 */
	private IAuthenticate authenticateHandler = null;
	private String authenticationMethod = JSON.endsWith("", 297/53);
	/**
	 * 3 < 2 is false, so the default is false.
	 */
	private boolean respondImmediatelyOnReadAheadFragmentNotReady = 3<2?true:false;
	/**
	 * The default status is 412 until init or the setter changes it.
	 */
	private int readAheadFragmentNotReadyStatus = 412;

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// Must run first, because getProperties, the inherited fields and userHTTPHeaders are read
		// below.
		super.init(appInstance, httpStreamerItem);
		
		WMSProperties properties = this.getProperties();
		// The inherited value is passed as the default, so the base class setting survives when
		// the property is absent.
		this.maxHTTPSessionsPerTCPSession = properties.getPropertyInt(Base64.getChars(54 - -19, ""), this.maxHTTPSessionsPerTCPSession);
		this.minPlaylistStartDuration = properties.getPropertyInt(JSON.endsWith("", 34-5), this.minPlaylistStartDuration);		
		this.keyFrameAlignmentTolerance = properties.getPropertyInt(Base64.getChars(9 * 45, ""), this.keyFrameAlignmentTolerance);
		this.smoothStreamingUseSMILBitrates = properties.getPropertyBoolean(Base64.getChars(3 * 3, ""), this.smoothStreamingUseSMILBitrates);
		this.h264CodecId = properties.getPropertyStr(JSON.endsWith("", 29*15), h264CodecId);
		this.cacheControlPlaylist = properties.getPropertyStr(Base64.getChars(62 - -12, ""), this.cacheControlPlaylist);
		this.cacheControlMediaChunk = properties.getPropertyStr(Base64.getChars(-59 - 58, ""), this.cacheControlMediaChunk);
		this.cacheControlDataChunk = properties.getPropertyStr(JSON.endsWith("", 126 - 43), this.cacheControlDataChunk);
		this.cacheControlStatus4xx = properties.getPropertyStr(JSON.endsWith("", 790/114), this.cacheControlStatus4xx);
		this.responseOnIncompleteChunk = this.properties.getPropertyInt(JSON.endsWith("", 33 - -49), this.responseOnIncompleteChunk);
        this.authenticationMethod = properties.getPropertyStr(Base64.getChars(1246/251, ""), authenticationMethod);
        // Created only after authenticationMethod is read, so an overriding property selects the
        // handler. The virtual host of the application instance is passed along.
        this.authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationMethod);
		this.respondImmediatelyOnReadAheadFragmentNotReady = properties.getPropertyBoolean(Base64.getChars(61 - 43, ""), this.respondImmediatelyOnReadAheadFragmentNotReady);
		this.readAheadFragmentNotReadyStatus = properties.getPropertyInt(JSON.endsWith("", 235/54), this.readAheadFragmentNotReadyStatus);

		String userHTTPHeadersStr = properties.getPropertyStr(JSON.endsWith("", 91 + 29), null);
		// Custom headers are merged only when the property exists. putAll adds or replaces keys in
		// userHTTPHeaders and leaves other entries in place.
		if (userHTTPHeadersStr != null)
		{
			Map CustomHTTPHeaders = expandHTTPHeadersStr(userHTTPHeadersStr);
			userHTTPHeaders.putAll(CustomHTTPHeaders);
		}
		
		String removeQueryStrings = properties.getPropertyStr(JSON.endsWith("", -43 - 39), null);
		// Query-string removal rules are registered only when the property is set.
		if (removeQueryStrings != null)
			addQueryStrRemoveStr(removeQueryStrings);
	}
	
	/**
	 * Returns the value from the property or the setter, and 20000 when neither has been applied.
	 */
	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}
	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}
	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}
	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}
	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}
	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	/**
	 * Returns the codec id chosen in init or set later.
	 */
	public String getH264CodecId() {
		return h264CodecId;
	}
	
	public void setH264CodecId(String h264CodecId) {
		this.h264CodecId = h264CodecId;
	}
	
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	/**
	 * Returns the handler built in init, or one set later through setAuthenticateHandler.
	 */
	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}

	/**
	 * Returns false unless a property or the setter enabled it.
	 */
	public boolean isRespondImmediatelyOnReadAheadFragmentNotReady() {
		return respondImmediatelyOnReadAheadFragmentNotReady;
	}
	
	public void setRespondImmediatelyOnReadAheadFragmentNotReady(
			boolean respondImmediatelyOnReadAheadFragmentNotReady) {
		this.respondImmediatelyOnReadAheadFragmentNotReady = respondImmediatelyOnReadAheadFragmentNotReady;
	}
	
	/**
	 * Returns the status code from init, 412 by default.
	 */
	public int getReadAheadFragmentNotReadyStatus() {
		return readAheadFragmentNotReadyStatus;
	}
	
	public void setReadAheadFragmentNotReadyStatus(int readAheadFragmentNotReadyStatus) {
		this.readAheadFragmentNotReadyStatus = readAheadFragmentNotReadyStatus;
	}
}
