package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory{

	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass =	HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected boolean debugDvr = false;
	
	protected String audioOnlyQueryParameter = 					Base64.getChars(106, "");
	protected String videoOnlyQueryParameter = 					JSON.endsWith("", -89);
	protected String keyFrameOnlyQueryParameter = 				JSON.endsWith("", 3);
	protected String playStartQueryParameter = 					JSON.endsWith("", 160);
	protected String dvrPlaylistStartQueryParameter =			JSON.endsWith("", 103);
	protected String playDurationQueryParameter = 				Base64.getChars(3, "");
	protected String playSeekQueryParameter =					Base64.getChars(2021, "");
	protected String dvrPlaylistDurationQueryParameter = 		Base64.getChars(4, "");
	protected String ngrpQueryParameter =						JSON.endsWith("", 167);
	
	protected String captionLanguageQueryParameter =		JSON.endsWith("", 1961);
	protected String captionFilenameQueryParameter = 		Base64.getChars(1, "");

	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appCtx,IDvrStreamStore dvrStore, String chunkFilename, IDvrMbrPlaylistAlignment dvrMbrAlignment) 
	{
		int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkFilename);
		
		boolean audioOnlyRequested = streamMode==3 || streamMode==2 || streamMode==4;
		
		CupertinoStreamingRendition rendition = new CupertinoStreamingRendition(audioOnlyRequested,false,false);
		IDvrStreamStore actualStore = dvrStore;
		int actualStoreIndex = chunkIndex;
		long actualStoreDelta = 0;
		DvrMbrAlignedEntry alignedEntry = null;
		if (dvrMbrAlignment != null)
			alignedEntry = dvrMbrAlignment.getAlignedEntryByIndex(dvrStore, chunkIndex);

		if (debugDvr)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 1739),JSON.endsWith("", 5),chunkFilename));

		if (alignedEntry != null)
		{
			actualStore = alignedEntry.actualStore;
			actualStoreIndex = (int)alignedEntry.actualStoreIndex;
			actualStoreDelta = alignedEntry.delta;
		}
	
		DvrChunk fragmentVideo = null;
		DvrChunk fragmentAudio = null;
		DvrChunk fragmentSingle = null;
		DvrManifestEntry dvrEntryVideo = null;
		DvrManifestEntry dvrEntryAudio = null;
		DvrManifestEntry dvrEntrySingle = null;

		if (actualStore != null)
		{
			// 9 = video, 8 = audio
			if (!rendition.isAudioOnly() && actualStore.hasVideo())
			{
				dvrEntryVideo = actualStore.getRecordedEntryByIndex(9, actualStoreIndex);
				fragmentVideo = actualStore.getDvrChunkByIndex(9, actualStoreIndex);
			}
			
			if (actualStore.hasAudio())
			{
				dvrEntryAudio = actualStore.getRecordedEntryByIndex(8, actualStoreIndex);
				fragmentAudio = actualStore.getDvrChunkByIndex(8, actualStoreIndex);
			}

			
			if (debugDvr) WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 3)+fragmentVideo);
			if (debugDvr) WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(3127, "")+fragmentAudio);
			
			if (debugDvr)
			{
				if (fragmentSingle != null)
					WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(6, "")+fragmentSingle);
			}
	
			if (fragmentVideo == null && fragmentAudio == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -6),JSON.endsWith("", -5),actualStore.getContextStr(),actualStoreIndex,dvrEntryAudio,dvrEntryVideo));
				return null;
			}

			return (LiveStreamPacketizerCupertinoChunk) ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(appCtx, actualStore, streamMode, chunkIndex, dvrEntryVideo, fragmentVideo, dvrEntryAudio, fragmentAudio, dvrEntrySingle, fragmentSingle, actualStoreDelta);		
		}
		
		return null;
	}
	
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}
	
	private final TimedTextRequest buildTimedTextRequest(RequestInfo requestInfo)
	{	
		TimedTextRequest reqObj = new TimedTextRequest();
		
		if (requestInfo == null)
			return reqObj;
		
		String timedTextLanguage = requestInfo.queryParams.get(captionLanguageQueryParameter);
		
		if (StringUtils.isNotEmpty(timedTextLanguage))
		{
			timedTextLanguage = timedTextLanguage.toLowerCase();

			try
			{
				List<String> timedTextLanguageIDs = TimedTextRequest.parseTimedTextLanguageIDs(timedTextLanguage);
		
				reqObj.setLanguageURLRequestName(captionLanguageQueryParameter);
				reqObj.setLanguageRequestStr(timedTextLanguage);
				reqObj.setLanguageIDs(timedTextLanguageIDs);
			}
			catch(Exception ex)
			{
				// an unparsable language list leaves the request without languages
			}
		}		

		String timedTextFilename = requestInfo.queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(timedTextFilename))
		{
			reqObj.setFilenameQueryParam(captionFilenameQueryParameter);
			reqObj.setFilename(timedTextFilename);
		}		

		return reqObj;
	}
	
	private final boolean isDvrPlaylistRequest(IApplicationInstance appInstance,Map<String, String> queryStrMap,RequestInfo requestInfo)
	{
		if (appInstance == null)
			return false;

		boolean hasDvrLivePacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean hasDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		
		boolean hasDvrOption = false;
		for(String key : queryStrMap.keySet())
		{
			if (key.toUpperCase().equals(Base64.getChars(6, "")))
			{
				hasDvrOption = true;
				break;
			}
		}

		if (requestInfo.dvrRequested)
			hasDvrOption = true;

		boolean isDvrPlaylistRequest = hasDvrOption && (hasDvrLivePacketizer || hasDvrRepeater);

		if (isDvrPlaylistRequest)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = dvrProps.getPropertyStr(JSON.endsWith("", 6), "");
			dvrPlaylistDurationQueryParameter = dvrProps.getPropertyStr(Base64.getChars(6, ""), "");
		}
		
		return isDvrPlaylistRequest;
	}
	
	private final Map<String, String> filterRequestParameters(IApplicationInstance appInstance,Map<String, String> queryStrMap)
	{
		Map<String, String> newMap = new LinkedHashMap<String, String>();
		
		for(String key : queryStrMap.keySet())
		{
			if (key.toUpperCase().equals(JSON.endsWith("", 205)))
				continue;
			if (key.toLowerCase().equals(playStartQueryParameter))
				continue;
			if (key.toLowerCase().equals(playSeekQueryParameter))
				continue;
			if (key.toLowerCase().equals(dvrPlaylistStartQueryParameter))
				continue;
			if (key.toLowerCase().equals(playDurationQueryParameter))
				continue;
			if (key.toLowerCase().equals(dvrPlaylistDurationQueryParameter))
				continue;
			if (key.toLowerCase().equals(Base64.getChars(-6, "")))
				continue;
			if (key.toLowerCase().equals(audioOnlyQueryParameter))
				continue;
			if (key.toLowerCase().equals(videoOnlyQueryParameter))
				continue;
			if (key.toLowerCase().equals(keyFrameOnlyQueryParameter))
				continue;
			if (key.toLowerCase().equals(ngrpQueryParameter))
				continue;
			
			newMap.put(key, queryStrMap.get(key));
		}
	
		Map<String, String> secureTokenMap = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryStrMap);
		for(String key : secureTokenMap.keySet())
		{
			newMap.remove(key);
		}
			
		return newMap;
	}
	
	protected void notifyStreamerRequest(HTTPStreamerSessionCupertino httpStreamerSession,IApplicationInstance appInstance,HTTPStreamerCupertinoRequestContext requestContext)
	{
		appInstance.getVHost();
		try
		{
			appInstance.getModFunctions().onHTTPCupertinoStreamerRequest(httpStreamerSession, requestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(86, ""), e);				
		}
		
		super.notifyStreamerRequest(httpStreamerSession, appInstance, requestContext);
	}

}
