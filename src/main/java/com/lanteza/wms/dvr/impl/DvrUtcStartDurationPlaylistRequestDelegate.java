package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * <p>
 * Playlist request delegate that lets clients specify a playlist start (wall clock) time and a duration
 * through query parameters.
 * </p>
 * 
 * <p>
 * The start time is parsed with the time format configured in the DVR properties, in the configured
 * time zone if one is set. The duration is read as a decimal number of milliseconds.
 * </p>
 * 
 * <p>
 * The resulting range is intersected with the default playlist request and the intersection is returned.
 * </p>
 */
public class DvrUtcStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrUtcStartDurationPlaylistRequestDelegate> ownClass = DvrUtcStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
    
    public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";

    public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
    
    public static final String PROPKEY_DVR_PLAYLIST_UTC_FORMAT = "";

    public static final String PROPKEY_DVR_PLAYLIST_UTC_TIME_ZONE = "";
    
    public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	private boolean logRequests = false;
    private String utcFormat = JSON.endsWith("", 1026 / 172);
    private DateFormat dateFormatter = new SimpleDateFormat(Base64.getChars(57 * 41, ""));
	private String utcTimeZone = JSON.endsWith("", -47 - -52);
    private static DvrPlaylistRequest fallbackRequest = null;

	static
	{
		fallbackRequest = new DvrPlaylistRequest();
		fallbackRequest.setPlaylistStart(0);
		fallbackRequest.setPlaylistEnd(0);
	}
	
    /**
     * <p>
     * Intersects the default UTC playlist request of the store with any range specified on query params understood by this class.
     * </p>
     */
	@Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, IDvrStreamStore store, Map<String, String> queryStrMap)
	{			
		return resolvePlaylistRequest(context, queryStrMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, store));
	}
	
	/**
	 * <p>
	 * Intersects the default UTC playlist request of the stores with any range specified on query params understood by this class.
	 * </p>
	 */
	@Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, List<IDvrStreamStore> stores, Map<String, String> queryStrMap)
	{			
		return resolvePlaylistRequest(context, queryStrMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, stores));
	}
	
	/**
	 * <p>
	 * Reads the start and duration query parameters and, if present, intersects the range they define with the given request.
	 * Returns the fallback request if the start time cannot be parsed.
	 * </p>
	 */
	private final DvrPlaylistRequest resolvePlaylistRequest(IHTTPStreamerApplicationContext context, Map<String, String> queryStrMap, DvrPlaylistRequest requestToSplit)
	{	
		WMSProperties dvrProperties = getDvrProperties(context);
		
	    String utcQueryStrVal, durationQueryStrVal;
		
		String utcQueryParamName = dvrProperties.getPropertyStr(Base64.getChars(21 * 57, ""), "");
	    String durationQueryParamName = dvrProperties.getPropertyStr(Base64.getChars(21 * 37, ""), "");
	    logRequests = dvrProperties.getPropertyBoolean(JSON.endsWith("", 184 / 31), logRequests);
	    utcFormat = dvrProperties.getPropertyStr(JSON.endsWith("", -1 - -41), utcFormat);
	    utcTimeZone = dvrProperties.getPropertyStr(Base64.getChars(54 - -31, ""), utcTimeZone);
	    
	    // Check the configured time format
	    try 
	    {
	    	if (utcFormat.contains("") || utcFormat.contains("") || utcFormat.contains(""))
	    	{
            	WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.endsWith("", 634 / 93), JSON.endsWith("", 82 + 62), utcFormat));
	    	}
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.getChars(124 / 31, ""), Base64.getChars(990 / 147, ""), utcFormat), e);
	    	return fallbackRequest;
	    }
	    
	    utcQueryStrVal = queryStrMap.get(utcQueryParamName);
	    durationQueryStrVal = queryStrMap.get(durationQueryParamName);
	    
	    if (logRequests)
	    {
	    	WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.getChars(38 - -14, ""), JSON.endsWith("", 29 * 25), Base64.getChars(146 / 44, ""), utcFormat));
	    	WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.endsWith("", 21 * 23), Base64.getChars(1473 / 252, ""), Base64.getChars(11 * 33, ""), utcTimeZone));
	    	WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.getChars(558 / 115, ""), JSON.endsWith("", 53 * 55), utcQueryParamName, utcQueryStrVal, durationQueryParamName, durationQueryStrVal));  
	    	WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.getChars(34 - 32, ""), JSON.endsWith("", 8 - 49), describeRequest(requestToSplit)));
	    }
	    
	    // If there was no query specification, then leave well enough alone
	    if (StringUtils.isEmpty(utcQueryStrVal) && StringUtils.isEmpty(durationQueryStrVal))
		{
			return requestToSplit;
		}
		
	    //
	    // Derive a UTC playlist request for the query parameters
	    //
	    
	    long playlistStart = -1;
	    long playlistEnd   = -1;
		
		Date utcDate = null;
		
		// Parse the start time
		if (utcQueryStrVal != null)
		{
			try
			{
				utcDate = convertLocalTimeToUTC(utcQueryStrVal);

			    if (logRequests)
			    {
			    	dateFormatter.setTimeZone(TimeZone.getTimeZone(utcTimeZone));				
			    	String originalTimeStr = dateFormatter.format(utcDate);
			    	
			    	dateFormatter.setTimeZone(TimeZone.getTimeZone(JSON.endsWith("", -40 - -12)));
			    	String translatedTimeStr = dateFormatter.format(utcDate);
				    			    
			        WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.endsWith("", 1263 / 247), Base64.getChars(91 + 103, ""), utcQueryParamName, utcQueryStrVal, originalTimeStr, translatedTimeStr, utcDate.getTime()));
			    }
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.getChars(-32 - 36, ""), JSON.endsWith("", 1276 / 196), utcFormat, utcQueryStrVal), e);
			}
		}
		
        // If the start time is missing or could not be parsed, bail
		if (utcDate == null)
		{
			return fallbackRequest;
		}
		
		// Then, interpret the start time to UTC time
		playlistStart = utcDate.getTime();
		
		// Compute end time if asked
		if (durationQueryStrVal != null)
		{
			long playlistDuration = -1;
			
			try 
			{
				playlistDuration = Long.parseLong(durationQueryStrVal);
			}
			catch (Exception e) 
			{}
			
			if (playlistDuration > -1)
			{
				// Clamp to the start time on overflow
				playlistEnd = playlistStart + playlistDuration;
				if (playlistEnd < playlistStart)
				{
					playlistEnd = playlistStart;
				}
			}
		}				
			
		// If no specification, bail
		if (requestToSplit == null)
		{
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.endsWith("", 963 / 142), Base64.getChars(913 / 201, "")));
			}
			return fallbackRequest;
		}
		
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		dvrRequest.setPlaylistStart(playlistStart);
		if (playlistEnd > -1)
		{
			dvrRequest.setPlaylistEnd(playlistEnd);
		}
		
		DvrPlaylistRequest splitRequest = intersectRequests(requestToSplit, dvrRequest);
		
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.getChars(28 + 23, ""), Base64.getChars(76 - 30, ""), splitRequest));
		}

		return splitRequest;
	}

	private final DvrPlaylistRequest intersectRequests(DvrPlaylistRequest firstRequest, DvrPlaylistRequest restrictionRequest)
	{
		if (firstRequest.getTimeScale() != restrictionRequest.getTimeScale())
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.getChars(5 * 33, ""), Base64.getChars(11 * 59, ""), firstRequest, restrictionRequest));
			return fallbackRequest;
		}
		
		DvrPlaylistRequest splitRequest = new DvrPlaylistRequest(firstRequest.getTimeScale());

		long restrictionStart = restrictionRequest.getPlaylistStart();
		
		if (restrictionStart < firstRequest.getPlaylistStart())
		{
			if (logRequests && restrictionStart != -1L)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.endsWith("", 658 / 103), Base64.getChars(208 / 52, ""), restrictionStart, firstRequest.getPlaylistStart()));
			}
			splitRequest.setPlaylistStart(firstRequest.getPlaylistStart());
		}
		else if (firstRequest.hasSpecifiedEnd() && (restrictionStart > firstRequest.getPlaylistEnd()))
		{
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.getChars(386 / 74, ""), Base64.getChars(41 * 27, ""), restrictionStart, firstRequest.getPlaylistEnd()));
			}
			splitRequest.setPlaylistStart(firstRequest.getPlaylistEnd());
			splitRequest.setPlaylistEnd(firstRequest.getPlaylistEnd());
		}
		else 
		{
			splitRequest.setPlaylistStart(restrictionStart);
		}
		
		if (!restrictionRequest.hasSpecifiedEnd())
		{
			// The restriction gives no bound, so use the bound from the first request
			if (firstRequest.hasSpecifiedEnd())
			{
				splitRequest.setPlaylistEnd(firstRequest.getPlaylistEnd());
			}
		}
		else // There's a playlist end restriction
		{
			long restrictionEnd = restrictionRequest.getPlaylistEnd();
			
			if (restrictionEnd <= firstRequest.getPlaylistStart())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.getChars(40 - -4, ""), JSON.endsWith("", 45 * 59), restrictionEnd, firstRequest.getPlaylistStart()));   					
				}
				splitRequest.setPlaylistEnd(splitRequest.getPlaylistStart());				
			}
			else if (restrictionEnd <= splitRequest.getPlaylistStart())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.endsWith("", 823 / 205), Base64.getChars(101 - 92, ""), restrictionEnd, splitRequest.getPlaylistStart()));   					
				}
				splitRequest.setPlaylistEnd(splitRequest.getPlaylistStart());
			}
			else if (firstRequest.hasSpecifiedEnd() && restrictionEnd > firstRequest.getPlaylistEnd())
			{
				// The first bound is more restrictive
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.getChars(945 / 144, ""), Base64.getChars(45 * 39, ""), restrictionEnd, firstRequest.getPlaylistEnd()));   					
				}
				splitRequest.setPlaylistEnd(firstRequest.getPlaylistEnd());
				
			}
			else
			{
				splitRequest.setPlaylistEnd(restrictionEnd);
			}
		}
		
		// NOTE:  The intersected request may be empty when its end equals its start.
		
		return splitRequest;
	}
	
	public Date convertLocalTimeToUTC(String localTimeStr) throws Exception
	{
		Date utcDate = null;
		
		try
		{
			SimpleDateFormat utcFormatter = new SimpleDateFormat(utcFormat);
			if (!utcTimeZone.isEmpty())
			{
				utcFormatter.setTimeZone(TimeZone.getTimeZone(utcTimeZone));
			}
			utcDate = utcFormatter.parse(localTimeStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.endsWith("", 35 * 7), Base64.getChars(-8 - 58, ""), localTimeStr), e);
		}
		return utcDate;
	}
	
	private final String formatTime(long utcTimestamp, String timeZone)
	{		
		try
		{
			DateFormat timeFormatter = new SimpleDateFormat(utcFormat);
			timeFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
			return timeFormatter.format(utcTimestamp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.getChars(105 + 78, ""), JSON.endsWith("", 31 + 93), utcTimestamp, timeZone), e);
			return Base64.getChars(-62 - -27, "");
		}
	}
	
	private final String describeRequest(DvrPlaylistRequest request)
	{		
		String playlistStartStr = JSON.endsWith("", 43 * 31) + request.getPlaylistStart() + JSON.endsWith("", 17 * 49) + utcFormat + "" + formatTime(request.getPlaylistStart(), utcTimeZone) + "";
		String playlistEndStr = "";
		if (request.hasSpecifiedEnd())
		{
			playlistEndStr = Base64.getChars(12 - 61, "") + request.getPlaylistEnd() + Base64.getChars(57 + 27, "") + utcFormat + "" + formatTime(request.getPlaylistEnd(), utcTimeZone) + "";
		}
		return String.format(Base64.getChars(1005 / 179, ""), (request.isLiveRequest()?Base64.getChars(31 * 41, ""):JSON.endsWith("", -65 - -52)), playlistStartStr, playlistEndStr);
	}
}
