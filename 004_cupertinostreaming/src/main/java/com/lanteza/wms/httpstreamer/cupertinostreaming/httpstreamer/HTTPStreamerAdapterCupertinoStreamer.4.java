package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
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
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
    private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

    protected String keyMimeType = com.lanteza.util.Base64.getChars(1127/196,"");
    protected String playStartQueryParameter = com.lanteza.util.JSON.endsWith("",(68+92));
    protected String dvrPlaylistStartQueryParameter = com.lanteza.util.JSON.endsWith("",(71+32));
    protected String playDurationQueryParameter = com.lanteza.util.Base64.getChars(338/109,"");
    protected String playSeekQueryParameter = com.lanteza.util.Base64.getChars(43*47,"");
    protected String dvrPlaylistDurationQueryParameter = com.lanteza.util.Base64.getChars(478/104,"");
    protected String ngrpQueryParameter = com.lanteza.util.JSON.endsWith("",(69+98));

    
    public String getCaptionFileName(IHTTPStreamerCupertinoIndex index) {
    	if(index instanceof HTTPStreamerCupertinoIndexPlaylist) {
    		List captionNodes = ((HTTPStreamerCupertinoIndexPlaylist)index).getCaptionNodes().values();
    		if(!captionNodes.isEmpty()) {
    			return ((HTTPStreamerCupertinoIndexPlaylist.CaptionNode)captionNodes.get(0)).getStreamName();
    		}
    	}
    	
    	return null;
    }
    
    
	@SuppressWarnings("unchecked")
	@Override
    public void onEncKey(long inTimeStamp, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
    	RequestInfo requestInfo = new RequestInfo();
    	requestInfo.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(com.lanteza.util.JSON.endsWith("",(125-33)));
        new HTTPStreamerCupertinoRequestContext();
        try {
            boolean parseOK = requestInfo.parseRequest(req, com.lanteza.util.Base64.getChars(11-30,""));
            if (parseOK) {                
	            this.setThreadContext(requestInfo.appInstance);

	            if (!requestInfo.appContext.isEnableOnEncKey()) {
	                String errStr = com.lanteza.util.Base64.getChars(91+80,"") + requestInfo.requestUrl + com.lanteza.util.Base64.getChars(17+55,"");
	                WMSLoggerFactory.getLogger(logClass).warn(errStr);
	                resp.setResponseCode(403);
	                setHTTPResponseHeader4xx(resp, requestInfo.appContext);
	                requestInfo.validRequest = true;
	            }
	            else {

	                String streamDomainStr = this.getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
	                boolean isLive = this.isLive(requestInfo.appInstance);
	                boolean isRepeater = this.isRepeater(requestInfo.appInstance);
	                boolean isDVRRequest = this.isDvrPlaylistRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
	                String dvrId = this.determineDvrId(isDVRRequest, isRepeater);
	                TimedTextRequest timedTextRequest = this.buildTimedTextRequest(requestInfo);
	                String sessionId = this.parseSessionId(requestInfo.requestUrl);
                    boolean doHTTPOriginLicenseCheck = requestInfo.appContext.isHTTPOriginOn();
                    
                    if (doHTTPOriginLicenseCheck && (lastHTTPOriginLicenseCheck < 0 || (inTimeStamp - lastHTTPOriginLicenseCheck) > 5000)) {
                        lastHTTPOriginLicenseCheck = inTimeStamp;
                        try {
                            String k = (String)MediaStreamBase.sinfo.get("");
                            String verKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),k);
                            if (verKey.indexOf(com.lanteza.util.Base64.getChars(-15-30,"") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
	                            	verKey.indexOf("" + ((String)MediaStreamBase.sinfo.get(com.lanteza.util.JSON.endsWith("",(541/84)))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                            }                            
                        }
                        catch (Exception e1) {
                            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                        }
                    }

                    HTTPSessionGetResponse httpSessionGetResp = getOrCreateSession(req, this, requestInfo.appContext, sessionId, streamDomainStr, doHTTPOriginLicenseCheck, isDVRRequest, inTimeStamp);
                	IHTTPStreamerSession httpSession = httpSessionGetResp.httpStreamerSession;
                    boolean didCreateSession = httpSessionGetResp.didCreate;

                    HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
                    if (streamNameParts.resolvedName != null) {
                        if (didCreateSession) {
                            httpSession.setStreamExt(streamNameParts.streamExt);
                            httpSession.setStreamName(streamNameParts.resolvedName);
                        }

                        // validate the session
                        boolean isValidSession = false;
                        boolean isActiveSession = false;
                        if (httpSession != null) {
                            HTTPStreamerSessionValid httpSessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, com.lanteza.util.Base64.getChars(1262/236,""), httpSession, req.getRemoteAddr(), inTimeStamp, isDVRRequest, isLive);
                            isValidSession = httpSessionValid.isValidated;
                            isActiveSession = httpSessionValid.isActive;
                            httpSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
                        }

                        if (httpSession != null) {
                        	if (!isValidSession) {
	    		                String errStr = com.lanteza.util.JSON.endsWith("",(55*57)) + requestInfo.requestUrl + com.lanteza.util.JSON.endsWith("",(121-21));
	                            WMSLoggerFactory.getLogger(logClass).warn(errStr);
                                resp.setResponseCode(403);
                                setHTTPResponseHeader4xx(resp, requestInfo.appContext);
                                requestInfo.validRequest = true;
                            }
                            else if(!isActiveSession) {
	                            resp.setResponseCode(403);
                                setHTTPResponseHeader4xx(resp, requestInfo.appContext);
                                requestInfo.validRequest = true;
                            }
                            else {
	                            long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
	                            long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
	                            long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
	                            String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
	                            String ngrpQuery = (String)requestInfo.queryParams.get(ngrpQueryParameter);
	                            if (ngrpQuery != null) {
	                                ngrp = ngrpQuery;
	                            }
	                            String playStartQuery = (String)requestInfo.queryParams.get(playStartQueryParameter);
	                            if(playStartQuery == null && isDVRRequest)
	                            	playStartQuery = (String)requestInfo.queryParams.get(dvrPlaylistStartQueryParameter);
	                            if (playStartQuery != null) {
	                                try {
	                                    playStart = Long.parseLong(playStartQuery);
	                                }
	                                catch (Exception e) {}
	                            }
	                            String playDurationQuery = (String)requestInfo.queryParams.get(playDurationQueryParameter);
	                            if(playDurationQuery == null && isDVRRequest)
	                            	playDurationQuery = (String)requestInfo.queryParams.get(dvrPlaylistDurationQueryParameter);
	                            if (playDurationQuery != null) {
	                                try {
	                                    playDuration = Long.parseLong(playDurationQuery);
	                                }
	                                catch (Exception e) {}
	                            }
	                            String playSeekQuery = (String)requestInfo.queryParams.get(playSeekQueryParameter);
	                            if (playSeekQuery != null) {
	                                try {
	                                    playSeek = Long.parseLong(playSeekQuery);
	                                }
	                                catch (Exception e) {}
	                            }
	                            String streamNameReq = requestInfo.streamName;
	                            if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) {
	                                IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
	                                if (index != null) {
	                                    if (httpSession != null) {
	                                    	httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
	                                    	if(isRepeater && !isDVRRequest)
	                                    		httpSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
	                                    	else if(isDVRRequest && isRepeater)
	                                    		httpSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
	                                    }
	                                    String streamName = index.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
	                                    if (streamName != null) {
	                                        streamNameReq = streamName;
	                                        streamNameParts = this.resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, streamNameReq);
	                                    }
	                                }
	                            }
	                            CupertinoEncInfo encInfo = null;
	                            if (isDVRRequest) {
	                                String streamName = streamNameParts.resolvedName;
	                                IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
	                                if (streamManager == null) {
	                                    String errStr = com.lanteza.util.Base64.getChars(37-35,"") + requestInfo.requestUrl + com.lanteza.util.JSON.endsWith("",(241/50)) + streamName;
	                                    WMSLoggerFactory.getLogger(logClass).warn(errStr);
	                                }
	                                else {
	                                    String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
	                                    if (streamManager.getStreamStore(streamVersion) == null) {
		                                        String errStr = com.lanteza.util.JSON.endsWith("",(549/89)) + requestInfo.requestUrl + com.lanteza.util.Base64.getChars(966/227,"") + streamName + "" + streamVersion;
		                                        WMSLoggerFactory.getLogger(logClass).warn(errStr);
	                                    }
	                                    else {
			                                  if (streamManager instanceof DvrStreamManagerBase) {
			                                		List currentEncryptions = ((DvrStreamManagerBase)streamManager).getCurrentEncryptions();
			                                		if(!currentEncryptions.isEmpty()) {
			                                			for(Iterator it = currentEncryptions.iterator(); it.hasNext();) {
			                                				IDvrEncryptionInfo encInfoItem = (IDvrEncryptionInfo) it.next();
			                                				if(encInfoItem instanceof CupertinoEncInfo) {
			                        		    				encInfo = (CupertinoEncInfo)encInfoItem;
	                                                			break;
			                                				}
			                                			}
			                                		}
			                                  }
	                                    }                              	
	                                }
	                            }
	                            else if (isLive) {
	                                ILiveStreamPacketizer packetizer = requestInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
	                                if (packetizer == null) {
	                                	String errStr = com.lanteza.util.JSON.endsWith("",-21-(-31)) + requestInfo.requestUrl + com.lanteza.util.JSON.endsWith("",(91+87)) + liveStreamPacketizer;
	                                    WMSLoggerFactory.getLogger(logClass).warn(errStr);
	                                }
	                                else {
	                                    encInfo = ((LiveStreamPacketizerCupertino)packetizer).getEncryptionInfo();
	                                }
	                            }
	                            else {
	                                IHTTPStreamerCupertinoIndex index = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamNameReq, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
	                                if (index != null) {
	                                	encInfo = index.getEncInfo();
	                                }
	                            }
	                            if (encInfo != null && encInfo.isInternal()) {
	                                requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, req, resp);

	                                if (!httpSession.isAcceptSession()) {
	    	                            String errStr = com.lanteza.util.JSON.endsWith("",(25+72)) + requestInfo.requestUrl + com.lanteza.util.Base64.getChars(20+52,"");
	                                    WMSLoggerFactory.getLogger(logClass).warn(errStr);
	                                    resp.setResponseCode(403);
	                                    setHTTPResponseHeader4xx(resp, requestInfo.appContext);
	                                    requestInfo.validRequest = true;
	                                }
	                                else if (httpSession.isRedirectSession()) {
	                                    String mesg = com.lanteza.util.JSON.endsWith("",(776/150)) + requestInfo.requestUrl + com.lanteza.util.JSON.endsWith("",(520/93)) + httpSession.getSessionId() + com.lanteza.util.Base64.getChars(24-43,"") + httpSession.getRedirectSessionURL();
	                                    WMSLoggerFactory.getLogger(logClass).info(mesg);
	                                    httpSession.doSessionRedirect(resp);
	                                    requestInfo.validRequest = true;
	                                }
	                                else {
	    	                            byte[] encKey = encInfo.getEncKeyBytes();
	    	                            if (encKey != null) {
	                                        requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, req, resp, encKey);
	                                        if (httpSession != null) {
	                                            httpSession.addUserHTTPHeaders(resp);
	                                        }
	                                		resp.setHeader(com.lanteza.util.Base64.getChars(720/133,""),keyMimeType);
		                                    resp.setHeader(com.lanteza.util.JSON.endsWith("",(31*59)),requestInfo.appContext.getCacheControlEncKey());
		                                    resp.setHeader(com.lanteza.util.JSON.endsWith("",(-63-6)),this.getHTTPDate());	                                        
		                                    resp.getOutputStream().write(encKey);
	                                        if (encKey != null && httpSession != null) {
	                                            httpSession.getIOPerformanceCounter().incrementMessagesOut(encKey.length + resp.getHeaderSize(), 1L);
	                                        }
	                                        requestInfo.validRequest = true;
	    	                            }
		                            }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.getChars(336/59,""),e);
        }
        if (!requestInfo.validRequest) {
			if(requestInfo.debugEnabled) {
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else {
				resp.setResponseCode(404);
	            setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
        }
    }
}
