package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextMPEGDashStreamer extends HTTPStreamerApplicationContextBase
{
	protected final static Class<HTTPStreamerApplicationContextMPEGDashStreamer> CLASS = HTTPStreamerApplicationContextMPEGDashStreamer.class;
	protected final static String CLASSNAME = "";
	
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	
	private String playlistHostDomain = null;							// host domain to use in the playlist file
	private String playlistHostProtocol = Base64.getChars(33 * 11, ""); 							// protocol to use in the http chunk file list

	// override default cache-control header for playlist files
	private String cacheControlPlaylist = JSON.endsWith("", -26 - -60);
	
	// override default cache-control header for media chunk files
	private String cacheControlMediaChunk = Base64.getChars(1303 / 206, "");

	public HTTPStreamerApplicationContextMPEGDashStreamer()
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance, httpStreamerItem);
		
		// load properties
		WMSProperties properties = getProperties();
		this.maxHTTPSessionsPerTCPSession = properties.getPropertyInt(Base64.getChars(345 / 98, ""),this.maxHTTPSessionsPerTCPSession);
		this.playlistHostDomain = properties.getPropertyStr(JSON.endsWith("", 38 + 7), this.playlistHostDomain);
		this.playlistHostProtocol = properties.getPropertyStr(JSON.endsWith("", 16 + 11), this.playlistHostProtocol);
		this.cacheControlPlaylist = properties.getPropertyStr(Base64.getChars(-39 - 41, ""), this.cacheControlPlaylist);
		this.cacheControlMediaChunk = properties.getPropertyStr(JSON.endsWith("", -62 - 3), this.cacheControlMediaChunk);
		
		this.cacheControlStatus4xx = properties.getPropertyStr(JSON.endsWith("", 115 + 71), this.cacheControlStatus4xx);
		this.responseOnIncompleteChunk = this.properties.getPropertyInt(Base64.getChars(421 / 73, ""), this.responseOnIncompleteChunk);
		
		// http headers
		String httpHeadersStr = properties.getPropertyStr(JSON.endsWith("", 32 - 42), null);
		if (httpHeadersStr != null)
		{
			Map<String,String> httpHeaders = expandHTTPHeadersStr(httpHeadersStr);
			this.userHTTPHeaders.putAll(httpHeaders);
		}
		
		// query string values to remove
		String removeQueryStr = properties.getPropertyStr(JSON.endsWith("", 59 * 7), null);
		if(removeQueryStr != null)
			this.addQueryStrRemoveStr(removeQueryStr);

	}
	
	/**
	 * @return the playlistHostDomain
	 */
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	/**
	 * @param playlistHostDomain the playlistHostDomain to set
	 */
	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	/**
	 * @return the playlistHostProtocol
	 */
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	/**
	 * @param playlistHostProtocol the playlistHostProtocol to set
	 */
	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	/**
	 * @return the cacheControlPlaylist
	 */
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	/**
	 * @param cacheControl the cacheControlPlaylist to set
	 */
	public void setCacheControlPlaylist(String cacheControl)
	{
		this.cacheControlPlaylist = cacheControl;
	}

	/**
	 * @return the cacheControlMediaChunk
	 */
	public String getCacheControlMediaChunk()
	{
		return this.cacheControlMediaChunk;
	}
	
	/**
	 * @param cacheControlMediaChunk the cacheControlMediaChunk to set
	 */
	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

}
