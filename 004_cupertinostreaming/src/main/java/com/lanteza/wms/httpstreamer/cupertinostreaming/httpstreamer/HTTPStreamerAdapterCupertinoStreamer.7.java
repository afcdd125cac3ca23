package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

    protected String ngrpQueryParameter = JSON.endsWith("", 69 + 98);

	public void onSubtitleChunk(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		RequestInfo reqState = new RequestInfo();
		
		reqState.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 6 - -2));
		
		HTTPStreamerCupertinoRequestContext httpContext = new HTTPStreamerCupertinoRequestContext();
		httpContext.setRequestType(5);
		httpContext.setRequest(req);
		
		processRequest:
		try
		{
			if (!reqState.parseRequest(req, JSON.endsWith("", -17 + 41)))
				break processRequest;
			
			if (reqState.appContext != null)
			{
				httpContext.setRelativePlaylistItems(reqState.appContext.isRelativePlaylistItems());
				httpContext.setRelativePlaylistPlaylists(reqState.appContext.isRelativePlaylistPlaylists());
			}
			
			setThreadContext(reqState.appInstance);
			
			String streamDomainStr = getStreamDomainStr(reqState.appInstance, reqState.streamName);
			boolean isLive = isLive(reqState.appInstance);
			boolean isRepeat = isRepeater(reqState.appInstance);
			boolean isDvr = isDvr(reqState.appInstance, reqState.queryParams);
			String dvrId = determineDvrId(isDvr, isRepeat);

			TimedTextRequest timedTextRequest = buildTimedTextRequest(reqState);

			String requestSessionId = parseSessionId(reqState.requestUrl);
			
			boolean isHTTPOrigin = reqState.appContext.isHTTPOriginOn();
			
			if (isHTTPOrigin)
			{
				if (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000L)
				{
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
					try
					{
						String warmstartInfo = (String)MediaStreamBase.sinfo.get("");
						BigInteger k = (BigInteger)MediaStreamBase.sinfo.get("");
						
						String infoStr = RTMPRequestAdapter.fS(k.toByteArray(),warmstartInfo);
						if(infoStr.indexOf(JSON.endsWith("", 931 / 178) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						{
							if(infoStr.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", 2 - -29))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}

			HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, reqState.appContext, requestSessionId, streamDomainStr, isHTTPOrigin, isDvr, lastHTTPOriginLicenseCheck);
			IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
			boolean isSessionNew = sessionResponse.didCreate;

			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), reqState.appInstance, isRepeat, reqState.streamName);
			if (streamNameParts.resolvedName == null)
				break processRequest;
			
			
			if (isSessionNew)
			{
				httpSession.setStreamExt(streamNameParts.streamExt);
				httpSession.setStreamName(streamNameParts.resolvedName);
			}

            if ((isDvr) && (httpSession != null))
            {
                if ((isSessionNew) || (httpSession.getDvrSessionInfo() == null))
                {
                    httpSession.setDvrSessionInfo(new DvrSessionInfo(reqState.appInstance, dvrId));
                }
            }
			
            boolean isValid = false;
            boolean isActive = true;
			int chunkSessionType = 0;
			if (httpSession != null)
			{
				HTTPStreamerSessionValid sessionValidInfo = markSessionValid(reqState.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, reqState.queryStr, Base64.getChars(77 + 108,""), httpSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive);
				isValid = sessionValidInfo.isValidated;
				isActive = sessionValidInfo.isActive;
				chunkSessionType = httpSession.getSessionType();
				
				httpSession.addHTTPSessionToTCPSession(reqState.rtmpSessionInfo, reqState.appContext);
			}
			
			if (!isValid)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 40-13)+reqState.requestUrl+Base64.getChars(592/104, "")); //$NON-NLS-1$ //$NON-NLS-2$
				res.setResponseCode(403);           		
    			setHTTPResponseHeader4xx(res, reqState.appContext);
        		reqState.validRequest = true;	
        		break processRequest;
			}

			if (!isActive)
			{
				res.setResponseCode(403);           		
    			setHTTPResponseHeader4xx(res, reqState.appContext);
        		reqState.validRequest = true;	
        		break processRequest;
			}

			if (httpSession.getAndClearNotifyCreate())
			    notifySessionCreate(httpSession, reqState.appInstance);
			
			notifyStreamerRequest((HTTPStreamerSessionCupertino)httpSession, reqState.appInstance, httpContext);

            boolean isValidStreamNameForSession = httpSession.isValidStreamDomainStr(streamDomainStr);
            if (!isValidStreamNameForSession && reqState.appContext.isStreamDomainProtectionActive())
            {
                WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(17+60,"") + reqState.requestUrl + Base64.getChars(9*55, "") + streamDomainStr + JSON.endsWith("", -48 - -53) + httpSession.validStreamDomainToString()); //$NON-NLS-1$ //$NON-NLS-2$
                res.setResponseCode(403);           		
    			setHTTPResponseHeader4xx(res, reqState.appContext);
        		reqState.validRequest = true;	
        		break processRequest;
            }

            if (!isActive)
            {
                break processRequest;
            }

            if ((httpSession != null) && (!httpSession.isAcceptSession()))
			{
			    WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(10+12,"") + reqState.requestUrl + JSON.endsWith("", 55 * 27)); //$NON-NLS-1$ //$NON-NLS-2$
				res.setResponseCode(403);           		
    			setHTTPResponseHeader4xx(res, reqState.appContext);
        		reqState.validRequest = true;	
				break processRequest;
			}

			if (httpSession.isRedirectSession())
			{
			    WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(15 * 55, "")+reqState.requestUrl+Base64.getChars(449/123, "")+httpSession.getSessionId()+JSON.endsWith("", 9 *39)+ httpSession.getRedirectSessionURL()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			    httpSession.doSessionRedirect(res);
        		reqState.validRequest = true;	
				break processRequest;
			}

			int offsetPos = reqState.requestUrl.lastIndexOf(""); //$NON-NLS-1$
			if (offsetPos < 0)
				break processRequest;
			
			String chunkKey = reqState.requestUrl.substring(offsetPos + 1);
			offsetPos = chunkKey.indexOf(""); //$NON-NLS-1$
			if (offsetPos >= 0)
				chunkKey = chunkKey.substring(0, offsetPos);
			
			
			if (chunkSessionType == 0)
				chunkSessionType = determineSessionType(isLive, isDvr);
			
			long requestPlayStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
			long requestPlayDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
			long requestPlaySeek = (httpSession == null) ? 0 : httpSession.getPlaySeek();
			
			String vodTranscodeNGRP = (httpSession == null) ? null : httpSession.getVODTranscodeNGRP();
			String ngrpValue = (String)reqState.queryParams.get(ngrpQueryParameter);
			if (ngrpValue != null)
			    vodTranscodeNGRP = ngrpValue;
			
			
            HTTPStreamerStreamNameParts contentNameParts = streamNameParts;
            String contentPath = reqState.streamName;
            
            // get index and find mapped streamname
            if (reqState.bitrate > 0 && reqState.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
            {
                IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqState.appContext, httpSession, reqState.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, requestPlayStart, requestPlayDuration, requestPlaySeek, timedTextRequest,vodTranscodeNGRP);
                if (index != null)
                {
                    if (httpSession != null)
                    {
                        httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
                        
                        if (isRepeat && !isDvr)
                        {
                            httpSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, reqState.appContext.getStreamTypeStr());
                        }
                        else if (isDvr && isRepeat)
                        {
                            httpSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, reqState.appContext.getStreamTypeStr());
                        }
                    }
                    
                    String resolvedContentPath = index.getStreamNameByBitrate(reqState.bitrate, reqState.languageStr, reqState.titleStr);
                    if (resolvedContentPath != null)
                    {
                        contentPath = resolvedContentPath;
                        contentNameParts = resolveStreamName(httpSession, reqState.appInstance, isRepeat,resolvedContentPath);
                    }
                }
            }
            
			String playToken = extractSessionToken(reqState.requestUrl);

			String content = ""; //$NON-NLS-1$
			switch(chunkSessionType)
			{
				default:
				{
				    MediaStreamMap stm = reqState.appInstance.getStreams();
                    boolean useAbsoluteSourcePath = false;
                    
                    if (isRepeat)
                        startLiveStreamRepeat(reqState.appContext, contentNameParts.repeaterName);
                    
                    ILiveStreamPacketizer liveStreamPacketizer = stm.getLiveStreamPacketizer(contentNameParts.resolvedName, super.liveStreamPacketizer, useAbsoluteSourcePath);					
					if (liveStreamPacketizer == null)
					{
	                    if (isRepeat)
	                        reqState.debugEnabled = true;
	                    else
	                        WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("",9*59)+reqState.requestUrl+JSON.endsWith("",292/45)+streamNameParts.resolvedName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	                    
						break;
					}

					content = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getSubtitleChunk(chunkKey, playToken,((HTTPStreamerRequest)req).isByteRangeRequest());
					break;
				}
				case 2:
				{
                    IHTTPStreamerCupertinoIndex index = (httpSession == null) ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqState.appContext, httpSession, contentPath, contentNameParts.streamExt, contentNameParts.resolvedName, requestPlayStart, requestPlayDuration, requestPlaySeek, timedTextRequest,vodTranscodeNGRP);
					if (index == null)
						break processRequest;

					content = index.getSubtitleChunk(chunkKey,playToken,((HTTPStreamerRequest)req).isByteRangeRequest());
					break;
				}
				case 3:
					// no subtitle content for this session type
					break;

			}

			String output = ""; //$NON-NLS-1$ //$NON-NLS-2$
			if(!StringUtils.isEmpty(content))
				output += content;
			
			if (httpSession != null)
				httpSession.addUserHTTPHeaders(res);
			
			res.setHeader(JSON.endsWith("", 47 * 25), ""); //$NON-NLS-1$ //$NON-NLS-2$
			res.setHeader(JSON.endsWith("", 115 - 88), reqState.appContext.getCacheControlPlaylist());
			res.setHeader(Base64.getChars(105 - 8, ""),getHTTPDate());

			byte[] byteOutput = output.getBytes(Base64.getChars(555 / 163,""));

			if (byteOutput != null)
			{
				setResponseBody(byteOutput, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse) res);
			
				if (!req.isHeadRequest())
				{
					if ((byteOutput != null) && (httpSession != null))
						httpSession.getIOPerformanceCounter().incrementMessagesOut(byteOutput.length + res.getHeaderSize(),1);
				}
			}
			
			reqState.validRequest = true;				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(53+92,""), e); //$NON-NLS-1$
		}
		
		if (!reqState.validRequest)
		{
			if (reqState.debugEnabled)
				reqState.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				res.setResponseCode(404);
				setHTTPResponseHeader4xx(res, reqState.appContext);
			}
		}
	}
}
