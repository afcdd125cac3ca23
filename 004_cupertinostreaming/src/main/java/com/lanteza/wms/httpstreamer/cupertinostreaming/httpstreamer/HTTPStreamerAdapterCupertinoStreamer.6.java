package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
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
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
    
	protected String playlistMimeType = Base64.getChars(61 * 33, "");
	

	public void onSubtitlelist(long recTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars(369 / 96, ""));
		
		HTTPStreamerCupertinoRequestContext httpStreamerRequest = new HTTPStreamerCupertinoRequestContext();
		httpStreamerRequest.setRequestType(4);
		httpStreamerRequest.setRequest(req);
		
		// leaving this block falls through to the 404 / pending request handling below
		processRequest:
		try
		{
			if (!info.parseRequest(req, JSON.endsWith("", 55 - 44)))
				break processRequest;
			
			if (info.appContext != null)
			{
				httpStreamerRequest.setRelativePlaylistItems(info.appContext.isRelativePlaylistItems());
				httpStreamerRequest.setRelativePlaylistPlaylists(info.appContext.isRelativePlaylistPlaylists());
			}
			
			setThreadContext(info.appInstance);
			
			boolean isLive = isLive(info.appInstance);
			boolean isRepeater = isRepeater(info.appInstance);
			boolean isDVR = isDvrPlaylistRequest(info.appInstance, info.queryParams, info);
			determineDvrId(isDVR, isRepeater);
			
			String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
			
			String sessionId = parseSessionId(info.requestUrl, info.queryStr);

			boolean isHTTPOriginRequest = info.appContext.isHTTPOriginOn();
			if (isHTTPOriginRequest)
			{
				if (lastHTTPOriginLicenseCheck < 0 || (recTime - lastHTTPOriginLicenseCheck) > 5000L)
				{
					lastHTTPOriginLicenseCheck = recTime;
					try
					{
						String sinfoStr = (String)MediaStreamBase.sinfo.get("");
						String decSignfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoStr);
						if (decSignfo.indexOf(JSON.endsWith("", 43 + 124) + RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0 && decSignfo.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", -59 - -8)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch(Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}
	
			HTTPSessionGetResponse httpSessionResp = getOrCreateSession(req, this, info.appContext, sessionId, streamDomainStr, isHTTPOriginRequest, isDVR, recTime);
			IHTTPStreamerSession httpStreamerSession = httpSessionResp.httpStreamerSession;
			boolean isNewSession = httpSessionResp.didCreate;
			
	    	HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), info.appInstance, isRepeater, info.streamName);
			if (streamNameParts.resolvedName != null)
			{
				if (httpStreamerSession == null)
					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 39 + 44) + info.requestUrl + Base64.getChars(81 + 19, "") + info.appName + "" + info.appInstanceName);
				else
				{
					if (isNewSession)
					{
						httpStreamerSession.setStreamExt(streamNameParts.streamExt);
						httpStreamerSession.setStreamName(streamNameParts.resolvedName);
					}

					Map<String, String> reqParams = filterRequestParameters(info.appInstance, info.queryParams);
					
					String httpQueryStr = HTTPUtils.assembleQueryStr(reqParams);
					
					if (httpStreamerSession != null)
						httpStreamerSession.addHTTPSessionToTCPSession(info.rtmpSessionInfo, info.appContext);
					
					boolean doSetupStreamMap = false;
					boolean isValid = false;
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, Base64.getChars(39 + 29, ""), httpStreamerSession, req.getRemoteAddr(), recTime, isDVR, isLive);
						isValid = httpStreamerSessionValid.isValidated;
						doSetupStreamMap = httpStreamerSessionValid.isActive;
					}

					if (!isValid)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(11 * 41, "") + info.requestUrl + JSON.endsWith("", -17 - 1));
						
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.validRequest = true;
					}
					else if (!doSetupStreamMap)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.validRequest = true;
					}
					else
					{
				    	if (httpStreamerSession.getAndClearNotifyCreate())
				    		notifySessionCreate(httpStreamerSession, info.appInstance);
				    	
				    	// allow listeners to modify the session and request
				    	notifyStreamerRequest((HTTPStreamerSessionCupertino)httpStreamerSession, info.appInstance, httpStreamerRequest);						
				    	
						long playStart = httpStreamerSession == null ? 0L : httpStreamerSession.getPlayStart();
						long playDuration = httpStreamerSession == null ? -1L : httpStreamerSession.getPlayDuration();
						long playSeek = httpStreamerSession == null ? 0L : httpStreamerSession.getPlaySeek();
						String ngrpStr = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
						
						// update values
						if (info.ngrpStr != null)
							ngrpStr = info.ngrpStr;

						if (info.playStartStr != null)
						{
							try
							{
								playStart = Long.parseLong(info.playStartStr);
							}
							catch(Exception e)
							{
							}
						}
				
						if (info.playDurationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(info.playDurationStr);
							}
							catch(Exception e)
							{
							}
						}
				
						if (info.playSeekStr != null)
						{
							try
							{
								playSeek = Long.parseLong(info.playSeekStr);
							}
							catch(Exception e)
							{
							}
						}
						
						if (!httpStreamerSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 97 + 124) + info.requestUrl + JSON.endsWith("", 24 + 108) + httpStreamerSession.getSessionId() + "");

							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.validRequest = true;
						}
						else if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(1202 / 243, "") + info.requestUrl + JSON.endsWith("", 7 * 27) + httpStreamerSession.getSessionId() + Base64.getChars(721 / 211, "") + httpStreamerSession.getRedirectSessionURL());

							httpStreamerSession.doSessionRedirect(resp);
							info.validRequest = true;
						}
				        else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
				        {
				        	WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(983 / 180, "") + info.requestUrl + JSON.endsWith("", -3 - 56) + httpStreamerSession.getSessionId() + Base64.getChars(14 - -21, "") + streamDomainStr + Base64.getChars(25 * 63, "") + httpStreamerSession.validStreamDomainToString());
	
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.validRequest = true;
				        }
				        else
						{
				        	String responseStr = "";
				        	int responseFiles = 0;
							int responseDvr = 0;
							int responseUseGZIP = 0;
							
							int responseSegmentCount = 4000;
							
							String subtitleUri = extractSessionToken(info.requestUrl);
	
							String finalStream = info.streamName;
							TimedTextRequest timedTextRequest = getTimedTextRequest(info);
							
							if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
						    	IHTTPStreamerCupertinoIndex httpCupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
								if (httpCupertinoIndex != null)
								{
									//Keep track of all stream domain strings this session accessed
									if (httpStreamerSession != null)
									{
										httpStreamerSession.addStreamDomainStrs(httpCupertinoIndex.getStreamNamesRaw());
										
										if (isRepeater && !isDVR)
											httpStreamerSession.lockRepeaterStreams(httpCupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
										else if (isDVR && isRepeater)
											httpStreamerSession.lockRepeaterStreams(httpCupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
									}
									
									String bitrateStreamName = null;
									bitrateStreamName = httpCupertinoIndex.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
									if (bitrateStreamName!=null)
									{
										finalStream = bitrateStreamName;
										streamNameParts = resolveStreamName(httpStreamerSession, info.appInstance, isRepeater, finalStream);
									}
								}
							}
		
							LiveStreamPacketizerCupertino liveStream = null;
							if (!isDVR)
							{
								if (isLive)
								{
									MediaStreamMap streamMap = info.appInstance.getStreams();
									if (isRepeater)
										startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);
		
									ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if (isRepeater)
										{
											info.debugEnabled = true;
										}
										else
											WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 1175 / 172) + info.requestUrl + Base64.getChars(7 * 33, "") + finalStream);
										
									}
									else
									{
										liveStream = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
										responseStr = liveStream.getSubtitlelistStr(subtitleUri);
									}
								}
								else if (!doesFileExist(info.appContext, finalStream, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
								{
									break processRequest;
								}
								else
								{
									IHTTPStreamerCupertinoIndex httpCupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, finalStream, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
									if (httpCupertinoIndex == null)
										break processRequest;
									else
										responseStr = httpCupertinoIndex.getSubtitlelistStr(subtitleUri, info);
								}
							}
		
							boolean isMultistream = false;
		
							if (responseStr != null && responseStr.length() > 0)
							{
								String sid = "";
								if (!isHTTPOriginRequest)
								{
									String sidStr = Base64.getChars(722 / 110, "");
									if (sessionId == null)
										sid = sidStr+ httpStreamerSession.getSessionId();
									else
										sid = sidStr + sessionId;
								}
		
								responseStr = responseStr.replace(JSON.endsWith("", 11 * 31), sid);
		
								if (!isMultistream)
								{
									responseStr = responseStr.replace(Base64.getChars(20 - -57, ""), info.playlistHost);
									responseStr = responseStr.replace(JSON.endsWith("", 90 - 45), HTTPStreamerUtils.urlEncode(info.appName));
									responseStr = responseStr.replace(Base64.getChars(63 - 13, ""), HTTPStreamerUtils.urlEncode(info.appInstanceName));
									responseStr = responseStr.replace(JSON.endsWith("", 1659 / 246), HTTPStreamerUtils.urlEncode(info.streamName));
									responseStr = responseStr.replace(JSON.endsWith("", 85 + 33), ((info.bitrate > 0) ? (Base64.getChars(409 / 75, "") + info.bitrate) : ""));
									responseStr = responseStr.replace(Base64.getChars(13 * 51, ""), ((info.playStartStr != null) ? (Base64.getChars(186 / 58, "") + info.playStartStr) : ""));
									responseStr = responseStr.replace(JSON.endsWith("", 45 + 24), ((info.playDurationStr != null) ? (Base64.getChars(51 - 39, "") + info.playDurationStr) : ""));
									responseStr = responseStr.replace(JSON.endsWith("", 7 * 31), ((info.playSeekStr != null) ? (Base64.getChars(3 * 37, "") + info.playSeekStr) : ""));
									responseStr = responseStr.replace(JSON.endsWith("", -64 - 12), ((isDVR) ? Base64.getChars(61 * 31, "") : "")); // DVR
									
									String replaceTypeStr = "";
									
									if(info.rendition.isAudioOnly())
										replaceTypeStr = JSON.endsWith("", -44 - 10);
									else if (info.rendition.isVideoOnly())
										replaceTypeStr = JSON.endsWith("", 654 / 103);
									else if (info.rendition.isKeyFrameOnly())
										replaceTypeStr = Base64.getChars(43 * 45, "");
		
									responseStr = responseStr.replace(JSON.endsWith("", 81 + 88), replaceTypeStr);
									responseStr = responseStr.replace(JSON.endsWith("", 19 * 39), ((info.ngrpStr != null) ? (Base64.getChars(860 / 144, "") + info.ngrpStr) : ""));
									String streamToken = ModuleCoreSecurity.getTokenBase64(info.appInstance, req);
									responseStr = responseStr.replace(JSON.endsWith("", 55 + 29), ((streamToken != null) ? (Base64.getChars(72 - 55, "") + streamToken) : ""));
		
									if (httpQueryStr.length() == 0)
									{
										String httpQueryStrTemp = null;
										responseStr = responseStr.replace(Base64.getChars(100 - 84, ""), httpQueryStr);
										responseStr = responseStr.replace(Base64.getChars(19 + 2, ""), httpQueryStr);
									}
									else
										responseStr = responseStr.replace(Base64.getChars(13 + 41, ""), httpQueryStr);
								}

								if (httpStreamerSession != null)
									httpStreamerSession.addUserHTTPHeaders(resp);
								
								boolean isAcceptGZIP = acceptsGzipEncoding(req);
								boolean doGZIP = responseUseGZIP != 0 && responseStr.length() > responseSegmentCount;
		
								if (isAcceptGZIP && doGZIP)
									resp.setHeader(JSON.endsWith("", -3 - -36), "");
		
								resp.setHeader(Base64.getChars(31 * 55, ""), playlistMimeType);
								resp.setHeader(JSON.endsWith("", 366 / 101),info.appContext.getCacheControlPlaylist());
								resp.setHeader(Base64.getChars(17 * 29, ""), getHTTPDate());
								byte[] content = responseStr.getBytes();
									
								if (content != null)
								{
									if (isAcceptGZIP && doGZIP)
									{
										content = ZipUtils.toGzip(content);
										resp.setHeader(Base64.getChars(43 - 32, ""), "");
									}
									
									setResponseBody(content, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
		
									if (!req.isHeadRequest() && content != null && httpStreamerSession != null)
							    		httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(content.length+resp.getHeaderSize(), 1);								
								}
								info.validRequest = true;
							}
							else if (isRepeater)
							{
								info.debugEnabled = true;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 114 + 10), e);
		}
		if (!info.validRequest)
		{
			
			if (info.debugEnabled)
				info.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}
	}


}
