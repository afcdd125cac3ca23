package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected String playlistMimeType = Base64.getChars(61*33, "");
	
    public void onPlaylist(long httpRequestStart, IoSession ioSession, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
    {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.endsWith("",106+64));
        
        HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
        requestContext.setRequest(httpReq);
        
        handleRequest:
        {
	    	try {
				if (requestInfo.parseRequest(httpReq,JSON.endsWith("",686/168)))
				{
					if (requestInfo.appContext != null)
				    {
				    	requestContext.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
				    	requestContext.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
				    }
			    	if (requestInfo.streamingUrl.isChunkList())
						requestContext.setRequestType(2);
			    	else
			    		requestContext.setRequestType(1);
	
					setThreadContext(requestInfo.appInstance);
					String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
					String sessionId = parseSessionId(requestInfo.requestUrl,requestInfo.queryStr);
					boolean httpOrigin = requestInfo.appContext.isHTTPOriginOn();
					
					if (httpOrigin)
					{
						// verify the HTTP origin license at most every five seconds
						if (lastHTTPOriginLicenseCheck < 0 || (httpRequestStart - lastHTTPOriginLicenseCheck) > (5*1000))
						{
							lastHTTPOriginLicenseCheck = httpRequestStart;
							try
							{
								String chkLic = ((String)MediaStreamBase.sinfo.get(""));
								byte[] encKey = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
								String sLic = RTMPRequestAdapter.fS(encKey, chkLic);
								if (sLic.indexOf(Base64.getChars(-20-1, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									if (sLic.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("",164/41))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception ex)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					
				    boolean isIndexFileRequest = !requestInfo.streamingUrl.isChunkList();
				    boolean isLive = isLive(requestInfo.appInstance);
				    boolean isRepeat = isRepeater(requestInfo.appInstance);
				    boolean isDvr = isDvrPlaylistRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				    String dvrId = determineDvrId(isDvr,isRepeat);
				    
				    HTTPSessionGetResponse getResp = getOrCreateSession(httpReq, this, requestInfo.appContext, sessionId, streamDomainStr, httpOrigin, isDvr, httpRequestStart);
				    
				    IHTTPStreamerSession httpSession = getResp.httpStreamerSession;
				    boolean didCreateSession = getResp.didCreate;
				    DvrPlaylistRequest dvrPlaylistRequest = null;
				    IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
				    
				    TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
		
				    HTTPStreamerStreamNameParts stnp = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpReq), requestInfo.appInstance, isRepeat, requestInfo.streamName);
				    
				    if (stnp.resolvedName != null)
				    {
					    if (httpSession == null)
					    {
					    	WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("",-50- -28)+ requestInfo.requestUrl +Base64.getChars(3*39, "")+ requestInfo.appName +""+ requestInfo.appInstanceName);
					    }
					    else
					    {
							if (isDvr && isRepeat)
							{
								if(requestInfo.appInstance.getMediaReaderContentType(stnp.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex baseIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, stnp.streamExt, stnp.resolvedName, 0L, 0L, 0L, timedTextRequest, null);
					    			if (baseIndex != null)
					    			{
					    				List<String> streamNames = baseIndex.getStreamNames();
					    				for(int i=0;i<streamNames.size();i++)
					    				{
					    					String streamName = streamNames.get(i);
					    					HTTPStreamerStreamNameParts stnp1 = resolveStreamName(createPhantomSessionIfNeeded(null,httpReq), requestInfo.appInstance, isRepeat, streamName);
					    					if (stnp1.resolvedName == null)
					    						break;
					    				    if (isRepeat)
					    				    {
					    						startDvrRepeat(requestInfo.appContext, stnp1.repeaterName);
					    				    }
					    				}
					    			}
								}
								else
								{
								    if (stnp.resolvedName == null)
								    	break handleRequest;
								    if (isRepeat)
								    {
										startDvrRepeat(requestInfo.appContext, stnp.repeaterName);
								    }
								}
							}
						    
						    if (isDvr)
							{
					    		if (!didCreateSession)
					    		{
					    			if (httpSession != null)
					    			{
					    				DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
					    				if (dvrSessionInfo != null)
					    				{
					    					dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
					    					dvrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
					    				}
					    			}
					    		}
					    		else if(requestInfo.appInstance.getMediaReaderContentType(stnp.streamExt) == 2)
					    		{
					    			if (doesFileExist(requestInfo.appContext,requestInfo.streamName,stnp.streamExt,stnp.resolvedName,httpSession))
					    			{
					    				IHTTPStreamerCupertinoIndex baseIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, stnp.streamExt, stnp.resolvedName, 0L, 0L, 0L, timedTextRequest, null);
					    				
					    				List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
					    				List<Long> passedBitrates = new ArrayList<Long>();
		
					    				if (baseIndex != null)
					    				{
					    					List<Long> streamBitrates = baseIndex.getStreamBitrates();
						    				List<String> streamNames = baseIndex.getStreamNames();
						    				for(int i=0;i<streamNames.size();i++)
						    				{
							    				String streamFileName = streamNames.get(i);
							    				long streamBitrate = streamBitrates.get(i);
								    	    	IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamFileName, true);
									    	    if (streamManager == null)
									    	    {
									    	    	if (isRepeat)
									    	    		requestInfo.debugEnabled = true;
									    	    	else
									    	    		WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.getChars(-9- -48, ""),Base64.getChars(15-56, ""),requestInfo.requestUrl,streamFileName));
										    	}
								    	    	else
								    	    	{
									    	    	String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamFileName);
									    	    		
											    	IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
											    	if (dvrStreamStore != null && dvrStreamStore.isLoaded())
											    	{
											    		dvrStreamStores.add(dvrStreamStore);
											    		passedBitrates.add(Long.valueOf(streamBitrate));
											    	}
											    	else
											    	{
											    		if (isRepeat)
											    			requestInfo.debugEnabled = true;
											    		else
											    			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("",26- -55),Base64.getChars(45+10, ""),requestInfo.requestUrl,streamFileName,streamVersion));
											    	}
								    	    	}
						    				}
					    				
						    				if(!dvrStreamStores.isEmpty())
						    				{
									    	    if (dvrPlaylistRequest == null)
									    	    {
									    	    	dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStores, requestInfo.queryParams);
									    	    }
									    	    if(dvrPlaylistAlignment == null)
									    	    {
									    	    	dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestInfo.appContext, passedBitrates, dvrStreamStores);
									    	    }
							    	    	}
					    				}
					    			}
					    		}
					    		else							    		
					    		{
							    	String streamFileName = stnp.resolvedName;
					    	    	IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamFileName, true);
					    	    	if (streamManager == null)
					    	    	{
					    	    		if (isRepeat)
					    	    		{
					    	    			requestInfo.debugEnabled = true;
					    	    			break handleRequest;
					    	    		}
					    	    		WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.getChars(67+122, ""),Base64.getChars(785/124, ""),requestInfo.requestUrl,streamFileName));
					    	    		break handleRequest;
					    	    	}
					    	    	
				    	    		String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamFileName);		    	    		
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										if (isRepeat)
										{
											requestInfo.debugEnabled = true;
											break handleRequest;
										}
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("",49+39),Base64.getChars(575/129, ""),requestInfo.requestUrl,streamFileName,streamVersion));
										break handleRequest;
									}
									
			    	    	    	if (dvrPlaylistRequest == null)
			    	    	    	{
			    	    	    		dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams);
			    	    	    	}
					    		}
					    		
					    		if (requestInfo.debugEnabled)
					    			break handleRequest;
							}
				    	    
							if (didCreateSession)
							{			
								httpSession.setStreamExt(stnp.streamExt);
								httpSession.setStreamName(stnp.resolvedName);
							}
							
							if (isDvr && httpSession != null && (didCreateSession || httpSession.getDvrSessionInfo()==null))
							{
								String p_id = null;
								if (dvrPlaylistAlignment!=null)
									p_id = dvrPlaylistAlignment.getId();
								httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance,dvrId,null,dvrPlaylistRequest,p_id));
					    	}
							
							String queryStr = HTTPUtils.assembleQueryStr(filterRequestParameters(requestInfo.appInstance, requestInfo.appContext.filterQueryStr(requestInfo.queryParams)));
							
							if (httpSession != null)
								httpSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
							
							if (isDvr && isRepeat && requestInfo.appInstance.getMediaReaderContentType(stnp.streamExt) != 2)
							{
							    if(isRepeat)
							    {
									startDvrRepeat(requestInfo.appContext, stnp.repeaterName);
							    }
							    
							    String streamFileName = stnp.resolvedName;
				    	    	IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamFileName, false);
				    	    	if (streamManager == null)
				    	    	{
				    	    		if (isRepeat)
				    	    		{
				    	    			requestInfo.debugEnabled = true;
				    	    			break handleRequest;
				    	    		}
				    	    		WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("",55+5),Base64.getChars(31*37, ""),requestInfo.requestUrl,streamFileName));
								    break handleRequest;
				    	    	}
				    	    	
				    	    	String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamFileName);
						    	IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
						    	if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
						    	{
						    		if (isRepeat)
						    		{
						    			requestInfo.debugEnabled = true;
						    			break handleRequest;
						    		}
						    		WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.getChars(49*37, ""),Base64.getChars(-10- -29, ""),requestInfo.requestUrl,streamFileName,streamVersion));
						    		break handleRequest;
						    	}
							}
							else if (isLive && isRepeat && requestInfo.appInstance.getMediaReaderContentType(stnp.streamExt) != 2)
							{
								MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
							    if(isRepeat)
							    {
									startLiveStreamRepeat(requestInfo.appContext, stnp.repeaterName);
							    }
							    
			    				ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(stnp.resolvedName,liveStreamPacketizer,false);
								if (streamPacketizer == null)
								{
						    		if (isRepeat)
						    		{
						    			requestInfo.debugEnabled = true;
						    			break handleRequest;
						    		}
						    		WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(67+3, "")+requestInfo.requestUrl+JSON.endsWith("",17*43)+stnp.resolvedName);
						    		break handleRequest;
								}
							}
							
							boolean validateSessionActive = false;
							boolean validateSessionAccepted = false;
						    if (httpSession != null)
						    {
						    	HTTPStreamerSessionValid sessionValid = markSessionValid(requestInfo.appInstance, stnp.resolvedName, stnp.streamExt, requestInfo.queryStr, JSON.endsWith("",45*19), httpSession, httpReq.getRemoteAddr(), httpRequestStart, isDvr, isLive);
						    	validateSessionAccepted = sessionValid.isValidated;
						    	validateSessionActive = sessionValid.isActive;
						    }
						    
						    if (!validateSessionAccepted)
						    {
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(490/157, "")+requestInfo.requestUrl+JSON.endsWith("",718/130));
						    	httpResp.setResponseCode(403);
						    	setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
								requestInfo.validRequest = true;
						    }
						    else if (!validateSessionActive)
						    {
						    	httpResp.setResponseCode(403);
						    	setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
								requestInfo.validRequest = true;
						    }
						    else
						    {
						    	if (httpSession.getAndClearNotifyCreate())
						    		notifySessionCreate(httpSession, requestInfo.appInstance);
						    	
						    	notifyStreamerRequest((HTTPStreamerSessionCupertino)httpSession, requestInfo.appInstance, requestContext);
						    	
								long playStart = httpSession==null?0:httpSession.getPlayStart();
								long playDuration = httpSession==null?-1:httpSession.getPlayDuration();
								long playSeek = httpSession==null?0:httpSession.getPlaySeek();
								String ngrpStr = httpSession==null?null:httpSession.getVODTranscodeNGRP();
		
								if (requestInfo.ngrpStr!=null)
									ngrpStr = requestInfo.ngrpStr;
								try{
									if (requestInfo.playStartStr!=null)
									{
										playStart = Long.parseLong(requestInfo.playStartStr);
									}
								} catch (Exception e){}
								try{
									if (requestInfo.playDurationStr!=null)
									{
										playDuration = Long.parseLong(requestInfo.playDurationStr);
									}
								} catch (Exception e){}
								try{
									if (requestInfo.playSeekStr!=null)
									{
										playSeek = Long.parseLong(requestInfo.playSeekStr);
									}
								} catch (Exception e){}
						    	
						    	if (!httpSession.isAcceptSession())
						    	{
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("",1393/206)+ requestInfo.requestUrl +JSON.endsWith("",-60- -45)+ httpSession.getSessionId()+ "");
									httpResp.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
									requestInfo.validRequest = true;
						    	}
						    	else if (httpSession.isRedirectSession())
						    	{
									WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(-64-45, "")+requestInfo.requestUrl+JSON.endsWith("",23*63)+httpSession.getSessionId()+Base64.getChars(8+33, "")+httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpResp);
									requestInfo.validRequest = true;
						    	}
						    	else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
						    	{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(33*19, "")+ requestInfo.requestUrl +JSON.endsWith("",614/118)+ httpSession.getSessionId()+Base64.getChars(37*5, "")+streamDomainStr+JSON.endsWith("",78+60)+httpSession.validStreamDomainToString());
									httpResp.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
						    		requestInfo.validRequest = true;
						    	}
						    	else
						    	{
									String playlist = "";
									boolean playlistFound = false;
									boolean emptyPlaylist = false;
									boolean useGZip = false;
									int gzipMinContentLen = 4000;
									IHTTPStreamerCupertinoIndex baseIndex = null;
									
									if(requestInfo.appInstance.getMediaReaderContentType(stnp.streamExt) == 2)
									{
										if(!doesFileExist(requestInfo.appContext,requestInfo.streamName,stnp.streamExt,stnp.resolvedName,httpSession))
											break handleRequest;
										
										baseIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, stnp.streamExt, stnp.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
										if (baseIndex == null)
											break handleRequest;
										
										if (httpSession != null)
										{
											httpSession.addStreamDomainStrs(baseIndex.getStreamNamesRaw());
											if (isRepeat && !isDvr)
											{									
												httpSession.lockRepeaterStreams(baseIndex.getStreamNames(),liveStreamPacketizer,liveStreamRepeater,requestInfo.appContext.getStreamTypeStr());
											}
											else if (isDvr && isRepeat)
						    				{
						    					httpSession.lockRepeaterStreams(baseIndex.getStreamNames(),dvrPacketizer,dvrRepeater,requestInfo.appContext.getStreamTypeStr());
						    				}
										}
									}
									
									if (requestInfo.bitrate <= 0 && requestInfo.appInstance.getMediaReaderContentType(stnp.streamExt) == 2)
									{
										// multi-file VOD master playlist built by the index
										String userQueryStr = httpSession.getUserQueryStr();
										if (userQueryStr != null)
										{
											if (queryStr.length() > 0)
												queryStr = queryStr + "";
											queryStr = queryStr + userQueryStr;
										}
										
										if (baseIndex == null)
											break handleRequest;
										
										String captionFileName = getCaptionFileName(baseIndex);
										if (captionFileName != null)
										{
											timedTextRequest.setFilename(captionFileName);
											if (queryStr.length() > 0)
												queryStr = queryStr + "";
											queryStr = queryStr + JSON.endsWith("",3+82) + captionFileName;
										}
										playlist = baseIndex.getPlaylistStr(requestInfo.rendition);
										playlistFound = true;
									}
									else if (isIndexFileRequest)
									{
										// master playlist for a single stream
										String userQueryStr = httpSession.getUserQueryStr();
										if (userQueryStr != null)
										{
											if (queryStr.length() > 0)
												queryStr = queryStr + "";
											queryStr = queryStr + userQueryStr;
										}
										
										boolean autoCreateMultibitratePlaylist = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
										boolean useCalculatedVideoBitrate = requestInfo.appContext.isUseCalculatedVideoBitrate();
										boolean useCalculatedAudioBitrate = requestInfo.appContext.isUseCalculatedAudioBitrate();
										boolean calculatePlaylistBitrates = requestInfo.appContext.isCalculatePlaylistBitrates();
										boolean calculateCodecs = requestInfo.appContext.isCalculateCodecs();
										boolean calculateResolution = requestInfo.appContext.isCalculateResolution();
										boolean relativePlaylistPlaylists = requestInfo.appContext.isRelativePlaylistPlaylists();
										boolean setPlaylistNameToStreamName = requestInfo.appContext.isSetPlaylistNameToStreamName();
										boolean keyFrameOnlyPlaylist = !isLive && !isDvr && requestInfo.appContext.isCreateKeyFrameOnlyPlaylist();
										boolean enableAverageBandwidth = requestInfo.appContext.isEnableAverageBandwidth();
										int extXVersion = requestInfo.appContext.getExtXVersion();
										boolean enableExtXVersionInMasterPlaylist = requestInfo.appContext.isEnableExtXVersionInMasterPlaylist();
										int codecStringFormatId = requestInfo.appContext.getCodecStringFormatId();
										requestInfo.appContext.isFloatingPointDurations();
										int defaultVideoBitrate = requestInfo.appContext.getDefaultVideoBitrate();
										int defaultAudioBitrate = requestInfo.appContext.getDefaultAudioBitrate();
										int videoOnlyBitrate = requestInfo.appContext.getDefaultVideoBitrate();
										int keyFrameBitrate = 0;
										int averageBitrate = 0;
										int videoOnlyAverageBitrate = 0;
										int dvrAudioBitrate = defaultAudioBitrate;
										int dvrTotalBitrate = defaultVideoBitrate;
										String chunklistName = JSON.endsWith("",63*37).replace("", requestInfo.appContext.getChunklistName());
										int maxCalulatedAudioBitrate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
										int maxCalulatedVideoBitrate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
										int bitrateAdjustmentFactor = requestInfo.appContext.getBitrateAdjustmentFactor();
										int playlistProgramId = requestInfo.appContext.getPlaylistProgramId();
										String closedCaptionValue = requestInfo.appContext.getClosedCaptionValue();
										String resolutionAttr = "";
										String codecsAttr = "";
										String audioCodecsAttr = "";
										String videoCodecsAttr = "";
										String subtitlesAttr = "";
										String closedCaptionsAttr = "";
										String playReadyHeader = "";
										
										if (closedCaptionValue != null)
										{
											String ccValue = closedCaptionValue;
											if (!ccValue.toLowerCase(Locale.ENGLISH).equals(Base64.getChars(86-84, "")))
												ccValue = "" + ccValue + "";
											closedCaptionsAttr = Base64.getChars(7*57, "") + ccValue;
										}
										
										ITimedTextProviderWebVTT vttProvider = null;
										ITimedTextProviderCEA608 vttProvider608 = null;
										List captionLanguageKeys = null;
										
										TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
										if (transcoderVODSession != null)
										{
											if (((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, stnp.streamExt, stnp.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr) != null)
											{
												Object lock = transcoderVODSession.getLock();
												StringBuffer buffer = new StringBuffer();
												buffer.append(JSON.endsWith("",19*59));
												if (extXVersion > 0 && enableExtXVersionInMasterPlaylist)
													buffer.append(Base64.getChars(1126/169, "").replace("", extXVersion+"")+"\n");
												
												synchronized(lock)
												{
													List destinationsOrder = httpSession.getTranscoderVODIndexDestinationsOrder();
													Map destinationsMap = httpSession.getTranscoderVODIndexDestinationsMap();
													for (String destName : (List<String>)destinationsOrder)
													{
														HTTPStreamerCupertinoTranscoderVODDestinationIndex destIndex = (HTTPStreamerCupertinoTranscoderVODDestinationIndex)destinationsMap.get(destName);
														if (destIndex == null)
															continue;
														
														String codecStr = destIndex.codecStr;
														String resolutionStr = destIndex.resolutionStr;
														if (codecStr.length() > 0)
															codecStr = JSON.endsWith("",466/144)+codecStr+"";
														if (resolutionStr.length() > 0)
															resolutionStr = Base64.getChars(23-36, "")+resolutionStr;
														
														String programIdAttr = "";
														if (playlistProgramId >= 0)
															programIdAttr = Base64.getChars(986/245, "")+playlistProgramId+"";
														
														buffer.append(Base64.getChars(662/171, "")+programIdAttr+Base64.getChars(61+41, "")+destName+codecStr+resolutionStr+"\n");
														
														String urlTemplate;
														if (!relativePlaylistPlaylists)
															urlTemplate = Base64.getChars(43-1, "");
														else
															urlTemplate = JSON.endsWith("",38-28);
														String playlistUrl = urlTemplate.replace(Base64.getChars(63-25, ""), chunklistName+Base64.getChars(57*45, "")).replace(JSON.endsWith("",185/35), JSON.endsWith("",37*57)+destName);
														
														String renditionParam = "";
														if (destIndex.addAudioOnlyParam)
															renditionParam = Base64.getChars(42+4, "");
														else if (destIndex.addVideoOnlyParam)
															renditionParam = Base64.getChars(57*61, "");
														else if (destIndex.addKeyFrameOnlyParam)
															renditionParam = JSON.endsWith("",121+118);
														
														String playlistLine = playlistUrl.replace(Base64.getChars(95+52, ""), renditionParam).replace(Base64.getChars(37-58, ""), "").replace(JSON.endsWith("",65+3), "");
														buffer.append(playlistLine+"\n");
													}
												}
												playlist = buffer.toString();
												playlistFound = true;
											}
										}
										else
										{
											LiveStreamPacketizerCupertino packetizer = null;
											boolean audioOnly = false;
											boolean videoOnly = false;
											boolean audioVideo = true;
											IHTTPStreamerCupertinoIndex vodIndex = null;
											
											if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
											{
												if (isDvr)
												{
													if (isRepeat)
													{
														startDvrRepeat(requestInfo.appContext, stnp.repeaterName);
													}
													
													String streamFileName = stnp.resolvedName;
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamFileName, true);
													if (streamManager == null)
													{
														if (isRepeat)
															requestInfo.debugEnabled = true;
														else
														{
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("",29*5),JSON.endsWith("",49*45),requestInfo.requestUrl,streamFileName));
															if (!requestInfo.appContext.isReturnEmptyPlaylistOnStreamNotFound())
															{
																httpResp.setResponseCode(requestInfo.appContext.getHttpStreamNotFoundReturnCode());
																setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
																return;
															}
														}
													}
													else
													{
														String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamFileName);
														IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
														if (dvrStreamStore != null && dvrStreamStore.isLoaded())
														{
															IDvrManifest manifest = dvrStreamStore.getManifest();
															DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
															audioOnly = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
															if (!dvrStreamStore.hasVideo())
																audioOnly = false;
															
															String audioCodecs = null;
															if (dvrStreamStore.hasAudio())
															{
																DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(dvrTimeScaleRequest.getPlaylistStart());
																if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
																	audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)codecEntry).getAudioCodec());
																dvrAudioBitrate = dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, dvrTimeScaleRequest.getPlaylistStart());
																dvrTotalBitrate = dvrAudioBitrate;
															}
															
															String videoCodecs = null;
															String videoResolution = null;
															if (dvrStreamStore.hasVideo())
															{
																DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
																if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
																{
																	MediaCodecInfoVideo videoCodec = ((DvrManifestCodecEntry)codecEntry).getVideoCodec();
																	videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, codecStringFormatId, false);
																	videoResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
																}
																dvrTotalBitrate += dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, dvrTimeScaleRequest.getPlaylistStart());
															}
															
															String allCodecs;
															if (videoCodecs != null && audioCodecs != null)
																allCodecs = videoCodecs+""+audioCodecs;
															else if (videoCodecs != null)
																allCodecs = videoCodecs;
															else if (audioCodecs != null)
																allCodecs = audioCodecs;
															else
																allCodecs = null;
															
															if (audioCodecs != null)
																audioCodecsAttr = Base64.getChars(-47- -40, "")+audioCodecs+"";
															if (videoCodecs != null)
																videoCodecsAttr = JSON.endsWith("",38+49)+videoCodecs+"";
															if (allCodecs != null)
																codecsAttr = JSON.endsWith("",46- -63)+allCodecs+"";
															if (videoResolution != null)
																resolutionAttr = JSON.endsWith("",25*33)+videoResolution;
														}
														else if (isRepeat)
															requestInfo.debugEnabled = true;
														else
														{
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("",47- -60),Base64.getChars(234/53, ""),requestInfo.requestUrl,streamFileName,streamVersion));
															if (!requestInfo.appContext.isReturnEmptyPlaylistOnStreamNotFound())
															{
																httpResp.setResponseCode(requestInfo.appContext.getHttpStreamNotFoundReturnCode());
																setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
																return;
															}
														}
													}
												}
												else if (isLive)
												{
													MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
													if (isRepeat)
													{
														startLiveStreamRepeat(requestInfo.appContext, stnp.repeaterName);
													}
													ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(stnp.resolvedName,liveStreamPacketizer,false);
													if (streamPacketizer == null)
													{
														if (isRepeat)
															requestInfo.debugEnabled = true;
														else
														{
															WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("",1249/238)+requestInfo.requestUrl+Base64.getChars(51*53, "")+stnp.resolvedName);
															if (!requestInfo.appContext.isReturnEmptyPlaylistOnStreamNotFound())
															{
																httpResp.setResponseCode(requestInfo.appContext.getHttpStreamNotFoundReturnCode());
																setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
																return;
															}
														}
													}
													else
													{
														packetizer = (LiveStreamPacketizerCupertino)streamPacketizer;
														if (isRepeat && packetizer.isEmptyAllPlaylist())
															requestInfo.debugEnabled = true;
														else
														{
															ILiveTimedTextProvider captionProvider = packetizer.getCaptionProvider();
															if (captionProvider != null)
															{
																if (packetizer.isCaptionTargetWebVTT())
																{
																	if (captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
																	{
																		vttProvider = (ITimedTextProviderWebVTT)captionProvider;
																		captionLanguageKeys = captionProvider.getExpectedLanguages();
																	}
																}
																else if (packetizer.isCaptionTargetCEA608() && captionProvider.supportsInterface(ITimedTextProviderCEA608.class))
																{
																	vttProvider608 = (ITimedTextProviderCEA608)captionProvider;
																	captionLanguageKeys = captionProvider.getExpectedLanguages();
																}
															}
															
															audioOnly = packetizer.isAudioOnlyRendition();
															videoOnly = packetizer.isVideoOnlyRendition();
															audioVideo = packetizer.isAudioVideoRendition();
															
															if (audioVideo)
															{
																String codecsStr = packetizer.getCodecsStr(codecStringFormatId);
																if (codecsStr != null)
																	codecsAttr = Base64.getChars(47*63, "")+codecsStr+"";
															}
															else
															{
																String codecsAudioStr = packetizer.getCodecsAudioStr(codecStringFormatId);
																String codecsVideoStr = packetizer.getCodecsVideoStr(codecStringFormatId);
																if (codecsAudioStr != null && codecsVideoStr != null)
																	codecsAttr = Base64.getChars(778/123, "")+codecsVideoStr+""+codecsAudioStr+"";
																else if (codecsAudioStr != null)
																	codecsAttr = JSON.endsWith("",260/46)+codecsAudioStr+"";
																else if (codecsVideoStr != null)
																	codecsAttr = JSON.endsWith("",76+21)+codecsVideoStr+"";
															}
															
															String codecsAudioStr = packetizer.getCodecsAudioStr(codecStringFormatId);
															if (codecsAudioStr != null)
																audioCodecsAttr = JSON.endsWith("",-11- -30)+codecsAudioStr+"";
															String codecsVideoStr = packetizer.getCodecsVideoStr(codecStringFormatId);
															if (codecsVideoStr != null)
																videoCodecsAttr = Base64.getChars(19*33, "")+codecsVideoStr+"";
															String resolutionStr = packetizer.getResolutionStr();
															if (resolutionStr != null)
																resolutionAttr = JSON.endsWith("",435/87)+resolutionStr;
															
															if (isRepeat)
															{
																String earliestPlayReadyHeader = packetizer.getPlayReadySampleEncHeaderFromEarliestChunk();
																if (earliestPlayReadyHeader != null)
																	playReadyHeader = earliestPlayReadyHeader;
															}
															else
															{
																CupertinoEncInfo encryptionInfo = packetizer.getEncryptionInfo();
																if (encryptionInfo != null && (CupertinoEncInfo.isMethodReportedWithPlayReadyMicrosoftHeader(encryptionInfo.getEncMethod()) && encryptionInfo.getPlayReadyKeyInfo() != null))
																	playReadyHeader = Base64.encodeBytes(encryptionInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(), 8);
															}
														}
													}
												}
												else
												{
													boolean fileExists = doesFileExist(requestInfo.appContext,requestInfo.streamName,stnp.streamExt,stnp.resolvedName,httpSession);
													if (fileExists)
													{
														vodIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, stnp.streamExt, stnp.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
														if (vodIndex != null)
														{
															vttProvider = vodIndex.getWebVTTCaptionProvider();
															if (vttProvider != null && extXVersion >= 3)
															{
																TimedTextRepresentation timedTextRepresentation = vttProvider.getTimedTextRepresentation();
																if (timedTextRepresentation != null)
																	captionLanguageKeys = timedTextRepresentation.getLanguageKeys();
															}
															vttProvider608 = vodIndex.getCEA608CaptionProvider();
															if (vttProvider608 != null)
															{
																TimedTextRepresentation timedTextRepresentation = vttProvider608.getTimedTextRepresentation();
																if (timedTextRepresentation != null)
																	captionLanguageKeys = timedTextRepresentation.getLanguageKeys();
															}
															
															audioOnly = vodIndex.getAudioBitrate() > 0 && vodIndex.getVideoBitrateAverage() > 0;
															
															String codecsStr = vodIndex.getCodecsStr(codecStringFormatId);
															if (codecsStr != null)
																codecsAttr = JSON.endsWith("",2-30)+codecsStr+"";
															String codecsAudioStr = vodIndex.getCodecsAudioStr(codecStringFormatId);
															if (codecsAudioStr != null)
																audioCodecsAttr = JSON.endsWith("",46-49)+codecsAudioStr+"";
															String codecsVideoStr = vodIndex.getCodecsVideoStr(codecStringFormatId);
															if (codecsVideoStr != null)
																videoCodecsAttr = Base64.getChars(13*35, "")+codecsVideoStr+"";
															String resolutionStr = vodIndex.getResolutionStr();
															if (resolutionStr != null)
																resolutionAttr = Base64.getChars(1155/233, "")+resolutionStr;
															
															keyFrameBitrate = vodIndex.getKeyFrameOnlyBitrate();
															if (vodIndex.getVideoBitrateAverage() <= 0 || keyFrameBitrate <= 0)
																keyFrameOnlyPlaylist = false;
															
															CupertinoEncInfo encInfo = vodIndex.getEncInfo();
															if (encInfo != null && CupertinoEncInfo.isMethodReportedWithPlayReadyMicrosoftHeader(encInfo.getEncMethod()) && encInfo.getPlayReadyKeyInfo() != null)
																playReadyHeader = Base64.encodeBytes(encInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(), 8);
														}
													}
													if (!fileExists)
														break handleRequest;
												}
											}
											
											if (requestInfo.debugEnabled)
												break handleRequest;
											
											if (useCalculatedVideoBitrate)
											{
												long peakBitrate = 0L;
												long avgBitrate = 0L;
												if (packetizer != null)
												{
													peakBitrate = packetizer.getCalculatedBitratePeak();
													avgBitrate = packetizer.getCalculatedBitrateAverage();
												}
												else if (isDvr)
													peakBitrate = dvrTotalBitrate;
												else if (vodIndex != null)
												{
													int videoBitrate = vodIndex.getVideoBitratePeak() > 0 ? vodIndex.getVideoBitratePeak() : vodIndex.getVideoBitrateAverage();
													avgBitrate = vodIndex.getVideoBitrateAverage();
													peakBitrate = vodIndex.getAudioBitrate() + videoBitrate + vodIndex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
												}
												if (peakBitrate > 0L)
													peakBitrate = peakBitrate * bitrateAdjustmentFactor / 100L;
												if (avgBitrate > 0L)
													avgBitrate = avgBitrate * bitrateAdjustmentFactor / 100L;
												if (peakBitrate > 0L)
												{
													defaultVideoBitrate = (int)peakBitrate;
													if (maxCalulatedVideoBitrate > 0 && defaultVideoBitrate > maxCalulatedVideoBitrate)
														defaultVideoBitrate = maxCalulatedVideoBitrate;
												}
												if (avgBitrate > 0L)
												{
													averageBitrate = (int)avgBitrate;
													if (maxCalulatedVideoBitrate > 0 && averageBitrate > maxCalulatedVideoBitrate)
														averageBitrate = maxCalulatedVideoBitrate;
												}
											}
											
											if (useCalculatedAudioBitrate)
											{
												long peakBitrate = 0L;
												if (packetizer != null)
													peakBitrate = packetizer.getCalculatedAudioBitratePeak();
												else if (isDvr)
													peakBitrate = dvrAudioBitrate;
												else if (vodIndex != null)
													peakBitrate = vodIndex.getAudioBitrate() + vodIndex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
												if (peakBitrate > 0L)
													peakBitrate = peakBitrate * bitrateAdjustmentFactor / 100L;
												if (peakBitrate > 0L)
												{
													defaultAudioBitrate = (int)peakBitrate;
													if (maxCalulatedAudioBitrate > 0 && defaultAudioBitrate > maxCalulatedAudioBitrate)
														defaultAudioBitrate = maxCalulatedAudioBitrate;
												}
											}
											
											if (useCalculatedVideoBitrate)
											{
												long peakBitrate = 0L;
												long avgBitrate = 0L;
												if (packetizer != null)
												{
													peakBitrate = packetizer.getCalculatedVideoBitratePeak();
													avgBitrate = packetizer.getCalculatedVideoBitrateAverage();
												}
												else if (vodIndex != null)
												{
													peakBitrate = (vodIndex.getVideoBitratePeak() > 0 ? vodIndex.getVideoBitratePeak() : vodIndex.getVideoBitrateAverage()) + vodIndex.getID3Bitrate(CupertinoStreamingRendition.createVideoOnlyRendition());
													avgBitrate = vodIndex.getVideoBitrateAverage();
												}
												if (peakBitrate > 0L)
													peakBitrate = peakBitrate * bitrateAdjustmentFactor / 100L;
												if (peakBitrate > 0L)
												{
													videoOnlyBitrate = (int)peakBitrate;
													if (maxCalulatedVideoBitrate > 0 && videoOnlyBitrate > maxCalulatedVideoBitrate)
														videoOnlyBitrate = maxCalulatedVideoBitrate;
												}
												if (avgBitrate > 0L)
												{
													videoOnlyAverageBitrate = (int)avgBitrate;
													if (maxCalulatedVideoBitrate > 0 && videoOnlyAverageBitrate > maxCalulatedVideoBitrate)
														videoOnlyAverageBitrate = maxCalulatedVideoBitrate;
												}
											}
											
											if (!calculateCodecs)
											{
												codecsAttr = "";
												audioCodecsAttr = "";
												videoCodecsAttr = "";
											}
											if (!calculateResolution)
												resolutionAttr = "";
											
											StringBuffer buffer = new StringBuffer();
											buffer.append(JSON.endsWith("",24-13));
											if (extXVersion > 0 && enableExtXVersionInMasterPlaylist)
												buffer.append(JSON.endsWith("",-26- -44).replace("", extXVersion+"")+"\n");
											if (playReadyHeader.length() > 0)
												buffer.append(Base64.getChars(632/210, "").replace("", playReadyHeader)+"\n");
											
											if (playSeek > 0L && (!isDvr && !isLive))
											{
												String seekSeconds = playSeek/1000.0+"";
												buffer.append(Base64.getChars(47- -35, "")+seekSeconds+Base64.getChars(59+86, "")+(requestInfo.appContext.isPreciseStartValue()?JSON.endsWith("",87+37):JSON.endsWith("",505/111))+"\n");
											}
											
											if (vttProvider != null && (captionLanguageKeys != null && extXVersion >= 3))
											{
												boolean hasCaptions = true;
												if (isLive)
													hasCaptions = ((LiveStreamPacketizerCupertino)requestInfo.appInstance.getStreams().getLiveStreamPacketizer(stnp.resolvedName,liveStreamPacketizer,false)).hasCaptionChunks();
												
												if (hasCaptions && !captionLanguageKeys.isEmpty())
												{
													String subtitleGroupName = requestInfo.appContext.getSubtitleGroupName();
													boolean isAutoSelect = true;
													boolean isDefaultRendition = false;
													for (String languageKey : (List<String>)captionLanguageKeys)
													{
														String subtitleUrl = Base64.getChars(94-62, "").replace("", new StringBuilder().append(requestInfo.appContext.getSubtitleListName()).append("").append("").append(languageKey).toString())+JSON.endsWith("",87+1);
														String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(languageKey);
														buffer.append(String.format(Base64.getChars(17*63, ""), subtitleGroupName, languageName, isDefaultRendition?Base64.getChars(2+47, ""):Base64.getChars(-46+110, ""), isAutoSelect?JSON.endsWith("",26+28):Base64.getChars(685/151, ""), subtitleUrl, languageKey)+"\n");
													}
													subtitlesAttr = Base64.getChars(767/117, "")+subtitleGroupName+"";
												}
											}
											else if (vttProvider608 != null)
											{
												String captionGroupName = Base64.getChars(263/52, "");
												boolean isAutoSelect = true;
												if (!captionLanguageKeys.isEmpty())
												{
													String languageKey = (String)captionLanguageKeys.get(0);
													String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(languageKey);
													String twoLetterCode = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(languageKey);
													if (twoLetterCode != null)
														languageKey = twoLetterCode;
													buffer.append(String.format(Base64.getChars(669/180, ""), captionGroupName, languageName, isAutoSelect?JSON.endsWith("",272/61):JSON.endsWith("",115+14), languageKey)+"\n");
												}
											}
											
											String urlTemplate;
											if (!relativePlaylistPlaylists)
												urlTemplate = Base64.getChars(-13- -48, "");
											else
												urlTemplate = JSON.endsWith("",27- -55);
											String chunklistUrl = urlTemplate.replace(Base64.getChars(54-17, ""), chunklistName+Base64.getChars(15- -12, "")).replace(JSON.endsWith("",11*17), "").replace(Base64.getChars(41*41, ""), "");
											
											String audioOnlyUrl = "";
											if (audioOnly)
											{
												String audioUrlTemplate;
												if (!relativePlaylistPlaylists)
													audioUrlTemplate = Base64.getChars(122-48, "");
												else
													audioUrlTemplate = JSON.endsWith("",1274/253);
												audioOnlyUrl = audioUrlTemplate.replace(Base64.getChars(756/110, ""), chunklistName+JSON.endsWith("",46-1)).replace(Base64.getChars(34- -24, ""), "").replace(JSON.endsWith("",116+38), "").replace(JSON.endsWith("",45*13), "");
											}
											
											String keyFrameUrl = "";
											if (keyFrameOnlyPlaylist)
											{
												String keyFrameUrlTemplate;
												if (!relativePlaylistPlaylists)
													keyFrameUrlTemplate = Base64.getChars(53*7, "");
												else
													keyFrameUrlTemplate = JSON.endsWith("",491/109);
												keyFrameUrl = keyFrameUrlTemplate.replace(JSON.endsWith("",33*39), chunklistName+Base64.getChars(15+51, "")).replace(JSON.endsWith("",21*53), "").replace(Base64.getChars(168/31, ""), "").replace(JSON.endsWith("",3*51), "");
											}
											
											String audioGroupAttr = "";
											String audioGroupRefAttr = "";
											if (setPlaylistNameToStreamName)
											{
												String playlistNameAttr = Base64.getChars(80+4, "")+requestInfo.streamName+"";
											}
											String bandwidthAttr = JSON.endsWith("",58- -23)+defaultVideoBitrate;
											String averageBandwidthAttr = "";
											if (averageBitrate > 0)
												averageBandwidthAttr = JSON.endsWith("",1568/233)+averageBitrate;
											
											boolean addAudioOnlyEntry = autoCreateMultibitratePlaylist && audioOnly && !requestInfo.rendition.isAudioOnly();
											boolean addKeyFrameEntry = keyFrameOnlyPlaylist && keyFrameBitrate > 0;
											
											if (!audioVideo)
											{
												if (audioOnly && videoOnly)
												{
													buffer.append(new StringBuilder().append(Base64.getChars(37-13, "")).append(requestInfo.streamName).append(Base64.getChars(-15-29, "")).append(JSON.endsWith("",702/102)).append("").append(Base64.getChars(21*59, "")).append(audioOnlyUrl).append("").append("\n").toString());
													audioGroupAttr = Base64.getChars(36-2, "");
													audioGroupRefAttr = JSON.endsWith("",26- -23);
													bandwidthAttr = JSON.endsWith("",3*59)+(defaultAudioBitrate+videoOnlyBitrate);
													if (videoOnlyAverageBitrate > 0)
														averageBandwidthAttr = JSON.endsWith("",33*13)+(defaultAudioBitrate+videoOnlyAverageBitrate);
													chunklistUrl = chunklistUrl.replace(JSON.endsWith("",614/137), "");
												}
												else if (audioOnly && !videoOnly)
												{
													bandwidthAttr = Base64.getChars(1247/249, "")+defaultAudioBitrate;
													chunklistUrl = chunklistUrl.replace(Base64.getChars(53*51, ""), "");
													codecsAttr = audioCodecsAttr;
													addAudioOnlyEntry = false;
													addKeyFrameEntry = false;
												}
												else if (!audioOnly && videoOnly)
												{
													bandwidthAttr = JSON.endsWith("",990/176)+videoOnlyBitrate;
													if (videoOnlyAverageBitrate > 0)
														averageBandwidthAttr = JSON.endsWith("",-45- -47)+videoOnlyAverageBitrate;
													chunklistUrl = chunklistUrl.replace(JSON.endsWith("",23*59), "");
													codecsAttr = videoCodecsAttr;
												}
											}
											
											String programIdAttr = "";
											if (playlistProgramId >= 0)
												programIdAttr = JSON.endsWith("",439/89)+playlistProgramId+"";
											if (!enableAverageBandwidth)
												averageBandwidthAttr = "";
											
											buffer.append(JSON.endsWith("",1132/171)+programIdAttr+bandwidthAttr+averageBandwidthAttr+codecsAttr+resolutionAttr+closedCaptionsAttr+subtitlesAttr+audioGroupAttr+"\n");
											buffer.append(chunklistUrl+"\n");
											
											if (addKeyFrameEntry)
											{
												buffer.append(new StringBuilder().append(Base64.getChars(884/159, "")).append(programIdAttr).append(Base64.getChars(314/76, "")).append(keyFrameBitrate).append(videoCodecsAttr).append(subtitlesAttr).append(JSON.endsWith("",11*17)).append(keyFrameUrl).append("").append("\n").toString());
											}
											
											if (addAudioOnlyEntry)
											{
												buffer.append(Base64.getChars(99+102, "")+programIdAttr+Base64.getChars(18+59, "")+defaultAudioBitrate+audioCodecsAttr+closedCaptionsAttr+subtitlesAttr+audioGroupRefAttr+"\n");
												buffer.append(audioOnlyUrl+"\n");
											}
											
											playlist = buffer.toString();
											playlistFound = true;
										}
									}
									else
									{
										// chunk list
					    				HTTPStreamerStreamNameParts stnp1 = stnp;
					    				String streamName = requestInfo.streamName;
										if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(stnp.streamExt) == 2)
										{
											IHTTPStreamerCupertinoIndex bitrateIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, stnp.streamExt, stnp.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
											
											if (bitrateIndex != null)
											{
												String streamNameByBitrate = bitrateIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
												if (streamNameByBitrate != null)
												{
													streamName = streamNameByBitrate;
													stnp1 = resolveStreamName(httpSession, requestInfo.appInstance, isRepeat, streamName);
												}
											}
										}
										
					    				if (isDvr)
					    				{
					    				    if(isRepeat)
					    				    {
												startDvrRepeat(requestInfo.appContext, stnp1.repeaterName);
					    				    }
		
					    				    String streamFileName = stnp1.resolvedName;
					    	    	    	IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamFileName, true);
					    	    	    	if (streamManager == null)
					    	    	    	{
					    	    	    		if (isRepeat)
					    	    	    		{
					    	    	    			requestInfo.debugEnabled = true;
					    	    	    			break handleRequest;
					    	    	    		}
					    	    	    		WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("",976/183),JSON.endsWith("",1299/186),requestInfo.requestUrl,streamFileName));
										    	break handleRequest;
					    	    	    	}
					    	    	    	
					    	    	    	String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamFileName);
									    	IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
									    	if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									    	{
									    		if (isRepeat)
									    		{
									    			requestInfo.debugEnabled = true;
									    			break handleRequest;
									    		}
									    		WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.getChars(402/83, ""),Base64.getChars(55+16, ""),requestInfo.requestUrl,streamFileName,streamVersion));
									    		break handleRequest;
									    	}
									    	
											if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
											{
												requestInfo.debugEnabled = true;
												break handleRequest;
											}
											
											boolean doAlignment = false;
											if (dvrPlaylistAlignment!=null)
												if(dvrPlaylistAlignment.size()>1)
													doAlignment = true;
											boolean audioOnlyRendition = requestInfo.rendition.isAudioOnly() || !dvrStreamStore.hasVideo();
											
											byte[] playlistBytes = null;
											
											if(doAlignment)
												playlistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, audioOnlyRendition, dvrPlaylistRequest, dvrPlaylistAlignment);
											else
												playlistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, audioOnlyRendition, dvrPlaylistRequest,dvrPlaylistAlignment);
											
											if (ArrayUtils.isEmpty(playlistBytes))
											{
												requestInfo.debugEnabled = true;
												break handleRequest;
											}
											
											String sPlaylist = new String(playlistBytes);
											
											if (queryStr.length() == 0)
												playlist = sPlaylist.replace(Base64.getChars(55 * 23, ""), queryStr).replace(Base64.getChars(43+30, ""), queryStr);
											else
												playlist = sPlaylist.replace(JSON.endsWith("",25*57), queryStr);
											
											DvrPlayerAdapterContextCupertino ctxCupertino = ((DvrPlayerAdapterCupertino )dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
											useGZip = ctxCupertino.useGzip;
											gzipMinContentLen = ctxCupertino.gzipThreshold;
					    				}
					    				else if (isLive)
										{
					    					MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
						    				if(isRepeat)
						    				{
												startLiveStreamRepeat(requestInfo.appContext, stnp1.repeaterName);
						    				}
						    				ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(stnp1.resolvedName,liveStreamPacketizer,false);
											if (streamPacketizer == null)
											{
									    		if (isRepeat)
									    		{
									    			requestInfo.debugEnabled = true;
									    			break handleRequest;
									    		}
									    		WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(576/160, "")+requestInfo.requestUrl+Base64.getChars(713/221, "")+stnp1.resolvedName);
									    		break handleRequest;
											}
											
											switch (requestInfo.rendition.getRendition())
											{
												case 1:
													playlist = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistAudioStr();
													emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyAudioPlaylist();
													break;
												case 2:
													playlist = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistVideoStr();
													emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyVideoPlaylist();
													break;
												case 3:
													playlist = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistStr();
													emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyPlaylist();
													break;
												default:
													WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("",59*29)+requestInfo.requestUrl+JSON.endsWith("",492/142)+requestInfo.rendition.toString ());
													break;
											}
											
											if (emptyPlaylist)
											{
												requestInfo.debugEnabled = true;
												break handleRequest;
											}
										}
					    				else
					    				{
									    	if (!doesFileExist(requestInfo.appContext,streamName,stnp1.streamExt,stnp1.resolvedName,httpSession))
									    		break handleRequest;
									    	
								    		IHTTPStreamerCupertinoIndex chunkIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName, stnp1.streamExt, stnp1.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
								    		if (chunkIndex == null)
								    			break handleRequest;
								    		
								    		playlist = chunkIndex.getPlaylistStr(requestInfo.rendition);
					    				}
										
										playlistFound = true;
									}
									
									if (playlist != null && playlist.length() > 0)
									{
										String sessionPrefix = "";
										if (!httpOrigin)
										{
											String sessionKey = JSON.endsWith("",51*41);
											if (sessionId == null)
												sessionPrefix = sessionKey+httpSession.getSessionId();
											else
												sessionPrefix = sessionKey+sessionId;
											playlist = playlist.replace(Base64.getChars(166/35, ""), Base64.getChars(63- -38, "")+httpSession.getSessionId());
										}
										else
											playlist = playlist.replace(Base64.getChars(-10- -16, ""), "");
										
										playlist = playlist.replace(Base64.getChars(-11- -14, ""), sessionPrefix);
										
										if (playlistFound)
										{
											playlist = playlist.replace(JSON.endsWith("",808/143), HTTPStreamerUtils.urlEncode(requestInfo.playlistHost));
											playlist = playlist.replace(Base64.getChars(355/53, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
											playlist = playlist.replace(Base64.getChars(33+79, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
											playlist = playlist.replace(JSON.endsWith("",43*5), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
		
											playlist = playlist.replace(Base64.getChars(1404/204, ""), requestInfo.bitrate>0?JSON.endsWith("",296/47) + requestInfo.bitrate:"");
											playlist = playlist.replace(Base64.getChars(397/73, ""), requestInfo.playStartStr!=null?JSON.endsWith("",35- -23) + requestInfo.playStartStr:"");
											playlist = playlist.replace(Base64.getChars(-16- -49, ""), requestInfo.playDurationStr!=null?Base64.getChars(106+111, "") + requestInfo.playDurationStr:"");
											playlist = playlist.replace(JSON.endsWith("",63*45), requestInfo.playSeekStr!=null?JSON.endsWith("",950/185) + requestInfo.playSeekStr:"");
											playlist = playlist.replace(JSON.endsWith("",55*23), isDvr?Base64.getChars(68+22, ""):"");
											
											String rnd = "";
											if (requestInfo.rendition.isAudioOnly())
												rnd = Base64.getChars(-55-22, "");
											else if (requestInfo.rendition.isVideoOnly())
												rnd = Base64.getChars(565/157, "");
											else if (requestInfo.rendition.isKeyFrameOnly())
												rnd = Base64.getChars(-65- -22, "");
											playlist = playlist.replace(Base64.getChars(7*17, ""), rnd);
											
											playlist = playlist.replace(Base64.getChars(17*39, ""), requestInfo.ngrpStr!=null?JSON.endsWith("",57+11)+requestInfo.ngrpStr:"");
		
											if (requestInfo.titleStr!=null)
											{
												String s = requestInfo.titleStr;
												try
												{
													s = Base64.encodeBytes(s.getBytes(Base64.getChars(1190/236, "")), 8);
													s = s.replace("", "");
													s = s.replace("", "");
													playlist = playlist.replace(Base64.getChars(55- -58, ""), JSON.endsWith("",1090/178) + s);
												}
												catch(Exception ex){playlist = playlist.replace(Base64.getChars(5*15, ""), "");}
											}
											else
												playlist = playlist.replace(Base64.getChars(5*9, ""), "");
											
											if (requestInfo.languageStr!=null)
											{
												String s = requestInfo.languageStr;
												playlist = playlist.replace(Base64.getChars(488/87, ""), Base64.getChars(881/224, "")+s);
											}
											else
												playlist = playlist.replace(Base64.getChars(35*59, ""), "");
			
											String tokenStr = ModuleCoreSecurity.getTokenBase64(requestInfo.appInstance,httpReq);
											playlist = playlist.replace(Base64.getChars(25*47, ""), tokenStr!=null?Base64.getChars(44-20, "")+tokenStr:"");
											
											if (queryStr.length() == 0)
												playlist = playlist.replace(JSON.endsWith("",-60- -20), queryStr).replace(Base64.getChars(57*47, ""), queryStr);
											else
												playlist = playlist.replace(JSON.endsWith("",1101/184), queryStr);
										}
										
										if (httpSession != null)
										{
											httpSession.addUserHTTPHeaders(httpResp);
										}
										
										boolean acceptGZip = acceptsGzipEncoding(httpReq);
										boolean addZip = useGZip && (playlist.length() > gzipMinContentLen);
										if (acceptGZip && addZip)
											httpResp.setHeader(Base64.getChars(522/113, ""), "");
		
								        httpResp.setHeader(JSON.endsWith("",794/128), playlistMimeType);
								        httpResp.setHeader(JSON.endsWith("",85-40), requestInfo.appContext.getCacheControlPlaylist());
								        httpResp.setHeader(JSON.endsWith("",1109/196), getHTTPDate());
								        
								        byte[] content = playlist.getBytes();
				            			if (content != null)
				            			{
				            				if (acceptGZip && addZip)
				            				{
				            					content = ZipUtils.toGzip(content);
								            	httpResp.setHeader(JSON.endsWith("",-43- -25), "");
				            				}
				            				
				            				setResponseBody(content, ((HTTPStreamerRequest)httpReq).getByteRange(), (HTTPStreamerResponse)httpResp);
				            				
				        					if (!httpReq.isHeadRequest() && content != null && httpSession != null)
				        					{
				        						httpSession.getIOPerformanceCounter().incrementMessagesOut((content.length+httpResp.getHeaderSize()), 1L);
				        					}
				            			}
										requestInfo.validRequest = true;
									}
									else if (isRepeat)
									{
										requestInfo.debugEnabled = true;
									}
						    	}
						    }
					    }
				    }
				}
			}
	        catch (Exception ex)
	        {
	        	WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("",53*51),ex);
	        }
        }

        if (!requestInfo.validRequest)
		{
        	if(requestInfo.debugEnabled)
        	{
        		requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
        	}
        	else
        	{
				httpResp.setResponseCode(requestInfo.appContext.getHttpStreamNotFoundReturnCode());
				setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
        	}
		}
    }
}
