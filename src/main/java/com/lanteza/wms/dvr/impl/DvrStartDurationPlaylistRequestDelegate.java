/*
 * Turns start and duration query parameters into a DVR-time playlist request that stays inside the
 * store's default window. Both getDvrPlaylistRequest overloads build that default from one store
 * or a list of stores. They pass it to applyQueryParams, which parses the two values into a start
 * and an end. applyStartAndEnd then puts those values in a working request, and mergeRequests
 * clamps it to the default's bounds. A value that is absent or not a number stays -1, which means
 * it was not given.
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

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{		
	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;
	
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	
	/**
	 * Reread from the DVR properties on every request, so it follows the current setting but is
	 * shared by all requests served by this delegate.
	 */
	private boolean logRequests = false;
	
	/**
	 * A single instance, shared by every delegate, with start and end both 0. mergeRequests
	 * returns it when the two time scales differ.
	 */
	private static DvrPlaylistRequest defaultRequest = null;
	static
	{
		defaultRequest = new DvrPlaylistRequest();
		defaultRequest.setPlaylistStart(0);
		defaultRequest.setPlaylistEnd(0);
	}

	public DvrStartDurationPlaylistRequestDelegate()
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
		WMSProperties dvrProperties = this.getDvrProperties(dvrAppContext);

		// Each parameter name comes from the DVR properties and falls back to the class constant.
		// That name is then used as the key into queryStrMap.
		String startQRParamName = dvrProperties.getPropertyStr(Base64.getChars(-10-19,""), DVR_QUERYSTR_PLAYLIST_START);
		String durationQRParamName = dvrProperties.getPropertyStr(Base64.getChars(42+42,""), DVR_QUERYSTR_PLAYLIST_DURATION);
		this.logRequests = dvrProperties.getPropertyBoolean(Base64.getChars(175/43, ""), this.logRequests);

		String strStart = queryStrMap.get(startQRParamName);
		String strDuration = queryStrMap.get(durationQRParamName);
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(307/57, ""), JSON.endsWith("", 96+119), startQRParamName, strStart, durationQRParamName, strDuration));
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 803/233), Base64.getChars(40-20, ""), initialPlaylistRequest));
		}

		// -1 marks a value as not given. It survives when a parameter is missing or Long.parseLong
		// throws.
		long startValue = -1;
		long durationValue = -1;
		long endValue = -1;
		
		if (strStart != null)
		{
			try
			{
				startValue = Long.parseLong(strStart);
			}
			catch (Exception ignore)
			{
				
			}
		}
		if (strDuration != null)
		{
			try
			{
				durationValue = Long.parseLong(strDuration);
			}
			catch (Exception ignore)
			{
				
			}
			// A negative or unparsable duration leaves endValue at -1, so no end is requested. For
			// example, start=200 and duration=100 give an end of 300.
			if (durationValue > -1)
			{
				endValue = startValue + durationValue;
				// The duration is at least 0 here, so an end below the start can only come from
				// long overflow. In that case the end is pinned to the start.
				if(endValue<startValue)
					endValue=startValue;
				
			}
				
		}
		return this.applyStartAndEnd(initialPlaylistRequest, startValue, endValue);
	}

	private final DvrPlaylistRequest applyStartAndEnd(DvrPlaylistRequest initialPlaylistRequest, long startValue, long endValue)
	{
		DvrPlaylistRequest updatedPlaylistRequest = null;
		if (initialPlaylistRequest == null)
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(25*7,""), JSON.endsWith("", 27*31)));

		}

		// The working request always uses DVR_TIME, the same time scale the overloads ask for in
		// the default request.
		DvrPlaylistRequest workingRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		workingRequest.setPlaylistStart(startValue);

		// Without a usable end, the working request gets no end, and mergeRequests keeps the
		// default's end.
		if (endValue > -1)
			workingRequest.setPlaylistEnd(endValue);

		updatedPlaylistRequest = this.mergeRequests(initialPlaylistRequest, workingRequest);

		if (logRequests)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 61-(-19)), JSON.endsWith("", 1233/205), updatedPlaylistRequest));

		return updatedPlaylistRequest;
	}

	private final DvrPlaylistRequest mergeRequests(DvrPlaylistRequest initialPlaylistRequest, DvrPlaylistRequest workingRequest)
	{
		// On a mismatch the result is the shared defaultRequest, not a copy of either input.
		if (initialPlaylistRequest.getTimeScale() != workingRequest.getTimeScale())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(88+89, ""), Base64.getChars(11*43, ""), initialPlaylistRequest, workingRequest));
			return defaultRequest;
		}

		DvrPlaylistRequest updatedPlaylistRequest = new DvrPlaylistRequest(initialPlaylistRequest.getTimeScale());
		long start = workingRequest.getPlaylistStart();
		// Clamps the start into the default window. With a default of 100..500, a start of 50
		// becomes 100 and a start of 700 becomes 500 with the end also set to 500. A start of -1,
		// meaning none given, also becomes 100 but is not logged.
		if (start < initialPlaylistRequest.getPlaylistStart())
		{
			if (logRequests && start != -1)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 43*53), JSON.endsWith("", 751/170), start, initialPlaylistRequest.getPlaylistStart()));

			//start before initial start
			updatedPlaylistRequest.setPlaylistStart(initialPlaylistRequest.getPlaylistStart());
		}
		else if (initialPlaylistRequest.hasSpecifiedEnd() && start > initialPlaylistRequest.getPlaylistEnd())
		{
			//start after initial end
			if (logRequests)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 49*7), JSON.endsWith("", -27-(37)), start, initialPlaylistRequest.getPlaylistEnd()));

			updatedPlaylistRequest.setPlaylistStart(initialPlaylistRequest.getPlaylistEnd());
			updatedPlaylistRequest.setPlaylistEnd(initialPlaylistRequest.getPlaylistEnd());
		}
		else
		{
			updatedPlaylistRequest.setPlaylistStart(start);
		}

		// If no end was asked for, the result inherits the default's end if it has one.
		if (!workingRequest.hasSpecifiedEnd())
		{
			if (initialPlaylistRequest.hasSpecifiedEnd())
				updatedPlaylistRequest.setPlaylistEnd(initialPlaylistRequest.getPlaylistEnd());
		}
		else
		{
			long end = workingRequest.getPlaylistEnd();

			// An end at or before the default's start collapses the window to the clamped start.
			// For example, duration=100 with no start gives -1 + 100 = 99, which is at most 100,
			// so start and end both become 100.
			if (end <= initialPlaylistRequest.getPlaylistStart())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(148/33, ""), JSON.endsWith("", 552/119), end, initialPlaylistRequest.getPlaylistStart()));

				updatedPlaylistRequest.setPlaylistEnd(updatedPlaylistRequest.getPlaylistStart());
			}
			else if (end <= updatedPlaylistRequest.getPlaylistStart())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(29-(18), ""), Base64.getChars(-17-(-5), ""), end, updatedPlaylistRequest.getPlaylistStart()));

				// An end at or before the clamped start also gives an empty window at that start.
				updatedPlaylistRequest.setPlaylistEnd(updatedPlaylistRequest.getPlaylistStart());
			}
			else if (initialPlaylistRequest.hasSpecifiedEnd() && end > initialPlaylistRequest.getPlaylistEnd())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(35*27, ""), JSON.endsWith("", 26-(11)), end, initialPlaylistRequest.getPlaylistEnd()));

				// An end past the default's end is cut back to it. With a default of 100..500,
				// start=200 and duration=400 give an end of 600, trimmed to 500.
				updatedPlaylistRequest.setPlaylistEnd(initialPlaylistRequest.getPlaylistEnd());
			}
			else
			{
				updatedPlaylistRequest.setPlaylistEnd(end);
			}
		}
		return updatedPlaylistRequest;
	}
}
