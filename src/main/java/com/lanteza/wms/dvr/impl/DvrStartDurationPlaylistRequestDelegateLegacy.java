/*
 * Reads start and duration query parameters and checks each value against the store's default
 * playlist window. Values are not clamped: each one is either accepted or dropped. The result
 * starts as a copy of the default's start and end. A query value replaces the copied one only when
 * it falls inside the default's window, otherwise it is logged when logging is on and ignored. The
 * end is the result's start plus the duration, so it builds on the default start whenever the
 * query start was rejected.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegateLegacy extends DvrBasePlaylistRequestDelegate
{		
	private static final Class<DvrStartDurationPlaylistRequestDelegateLegacy> logClass = DvrStartDurationPlaylistRequestDelegateLegacy.class;
	
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	
	private boolean logRequests = false;
	
	public DvrStartDurationPlaylistRequestDelegateLegacy()
	{
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryStrMap)
	{
		DvrPlaylistRequest playlistRequest = applyQueryParams(httpStreamerAppContext, queryStrMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore));
		return playlistRequest;
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerAppContext, List<IDvrStreamStore> dvrStreamStoreList, Map<String, String> queryStrMap)
	{
		DvrPlaylistRequest playlistRequest = applyQueryParams(httpStreamerAppContext, queryStrMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStoreList));
		return playlistRequest;
	}

	/*
	 * Reads the start and duration query string parameters and applies them to the default playlist request.
	 */
	private final DvrPlaylistRequest applyQueryParams(IHTTPStreamerApplicationContext dvrAppContext, Map<String, String> queryStrMap, DvrPlaylistRequest initialPlaylistRequest)
	{
		// A fresh request that is returned with the default bounds copied in. If there is no
		// default, it is returned without them.
		DvrPlaylistRequest updatedPlaylistRequest = new DvrPlaylistRequest();
		if (initialPlaylistRequest != null)
		{
			updatedPlaylistRequest.setPlaylistEnd(initialPlaylistRequest.getPlaylistEnd());
			updatedPlaylistRequest.setPlaylistStart(initialPlaylistRequest.getPlaylistStart());
		}

		WMSProperties dvrProperties = this.getDvrProperties(dvrAppContext);

		String startQRParamName = dvrProperties.getPropertyStr(JSON.endsWith("", 44+110), DVR_QUERYSTR_PLAYLIST_START);
		String durationQRParamName = dvrProperties.getPropertyStr(JSON.endsWith("", 23-18), DVR_QUERYSTR_PLAYLIST_DURATION);
		// logRequests is refreshed from the DVR properties on each call, before any of the logging
		// below.
		this.logRequests = dvrProperties.getPropertyBoolean(Base64.getChars(9*41, ""), this.logRequests);

		String strStart = queryStrMap.get(startQRParamName);
		String strDuration = queryStrMap.get(durationQRParamName);
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 64-10), JSON.endsWith("", 47*51), startQRParamName, strStart, durationQRParamName, strDuration));
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 31*39), Base64.getChars(999/242, ""), initialPlaylistRequest));
		}

		// Without a default window there is nothing to check against, so the request is returned
		// before either parameter is parsed.
		if (initialPlaylistRequest == null)
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(-55-4, ""), Base64.getChars(-63+114, "")));
			return updatedPlaylistRequest;
		}

		long startValue = -1, endValue = -1;
		if (strStart != null)
		{
			try
			{
				startValue = Long.parseLong(strStart);
				// A start before the default's start, or after its end, is dropped. For example,
				// with 100..500, start=50 keeps 100 and start=200 is taken. An unparsable start
				// throws into the empty catch and also keeps the default.
				if (startValue < initialPlaylistRequest.getPlaylistStart())
				{
					if (logRequests && startValue != -1)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 54-11), JSON.endsWith("", 53*29), startValue, initialPlaylistRequest.getPlaylistStart()));
				}
				else if (initialPlaylistRequest.hasSpecifiedEnd() && startValue > initialPlaylistRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -9-(21)), JSON.endsWith("", 1128/239), startValue, initialPlaylistRequest.getPlaylistEnd()));
				}
				else
				{
					updatedPlaylistRequest.setPlaylistStart(startValue);
				}
			}
			catch (Exception ignore)
			{
			}
		}

		if (strDuration != null)
		{
			try
			{
				long durationValue = Long.parseLong(strDuration);
				// The end is computed from the start already in the result, so with 100..500,
				// start=50 and duration=100 the start stays 100 and the end is 200.
				endValue=updatedPlaylistRequest.getPlaylistStart()+durationValue;
				// An end at or before the default's start, or after its end, is dropped and the
				// copied end stays. For example, start=200 and duration=400 give 600, which is
				// beyond 500, so the end remains 500.
				if(endValue<=initialPlaylistRequest.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -2-(17)), JSON.endsWith("", 434/76), endValue, initialPlaylistRequest.getPlaylistStart()));
				}
				else if (initialPlaylistRequest.hasSpecifiedEnd() && endValue > initialPlaylistRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -48-(-20)), Base64.getChars(1014/204, ""), endValue, initialPlaylistRequest.getPlaylistEnd()));
				}
				else
				{
					updatedPlaylistRequest.setPlaylistEnd(endValue);
				}
			}
			catch (Exception ignore)
			{
			}
		}
		
		if (logRequests)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(661/122, ""), JSON.endsWith("", 45*9), updatedPlaylistRequest));
		
		return updatedPlaylistRequest;
	}
}
