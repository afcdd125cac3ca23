package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugLog = false;

	protected String videoMimeType = JSON.endsWith("", 23 - 13);
	protected String audioAACMimeType = JSON.endsWith("", 3 - 44);
	protected String audioMP3MimeType = JSON.endsWith("", -10 - -15);
	protected String audioAC3MimeType = Base64.getChars(59 * 49, "");

	public void onMediaFile(long nowTimestamp, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo requestInfo = new RequestInfo();

		int transport = 0;

		requestInfo.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", 42 + 109));
		HTTPStreamerCupertinoRequestContext rctx = new HTTPStreamerCupertinoRequestContext();
		rctx.setRequestType(3);
		rctx.setRequest(httpRequest);
		handleRequest:
		try
		{
			boolean isHttpOrigin = false;

			if (requestInfo.parseRequest(httpRequest, JSON.endsWith("", 72 + 99)))
			{
				if (requestInfo.appContext != null)
				{
					rctx.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
					rctx.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
				}

				// set the thread context
				setThreadContext(requestInfo.appInstance);

				// get the stream domain
				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);

				// get live streaming
				boolean isLive = isLive(requestInfo.appInstance);

				// get repeater
				boolean isRepeater = isRepeater(requestInfo.appInstance);

				// is dvr playlist request
				boolean isDvrPlaylistRequest = isDvrPlaylistRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);

				String dvrStreamId = determineDvrId(isDvrPlaylistRequest, isRepeater);

				// build timed text request
				TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

				// parse the session id
				String requestSessionId = parseSessionId(requestInfo.requestUrl);

				isHttpOrigin = requestInfo.appContext.isHTTPOriginOn();
				if (isHttpOrigin)
				{
					if (lastHTTPOriginLicenseCheck < 0 || (nowTimestamp - lastHTTPOriginLicenseCheck) > 5000)
					{
						lastHTTPOriginLicenseCheck = nowTimestamp;

						try
						{
							String licKey = (String) MediaStreamBase.sinfo.get("");
							String lic = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), licKey);
							if (lic.indexOf(Base64.getChars(-43 - -64, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && lic.indexOf("" + ((String) MediaStreamBase.sinfo.get(JSON.endsWith("", 51 * 31)))
									+ "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpRequest, this, requestInfo.appContext, requestSessionId, streamDomainStr, isHttpOrigin, isDvrPlaylistRequest, nowTimestamp);
				IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
				boolean doSetup = sessionResponse.didCreate;

				// resolve the stream name (the resolved name can be null)
				HTTPStreamerStreamNameParts streamInfo = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				if (streamInfo.resolvedName == null)
					break handleRequest;

				// setup the session
				if (doSetup)
				{
					httpSession.setStreamExt(streamInfo.streamExt);
					httpSession.setStreamName(streamInfo.resolvedName);
				}

				// configure DVR options
				if (isDvrPlaylistRequest && httpSession != null && (doSetup || httpSession.getDvrSessionInfo() == null))
					httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrStreamId));

				boolean isValidated = false;
				boolean isActive = true;
				int sessionType = 0;

				if (httpSession != null)
				{
					HTTPStreamerSessionValid sessionValid = markSessionValid(requestInfo.appInstance, streamInfo.resolvedName, streamInfo.streamExt, requestInfo.queryStr, JSON.endsWith("", 18 - -43),
							httpSession, httpRequest.getRemoteAddr(), nowTimestamp, isDvrPlaylistRequest, isLive);
					isValidated = sessionValid.isValidated;
					isActive = sessionValid.isActive;

					sessionType = httpSession.getSessionType();

					httpSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
				}

				if (!isValidated)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(9 * 47, "") + requestInfo.requestUrl + Base64.getChars(43 - -59, ""));
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);

					requestInfo.validRequest = true;
					return;
				}

				if (!isActive)
				{
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);

					requestInfo.validRequest = true;
					return;
				}

				if (httpSession.getAndClearNotifyCreate())
					notifySessionCreate(httpSession, requestInfo.appInstance);

				String streamNameForIndex = requestInfo.streamName;

				notifyStreamerRequest((HTTPStreamerSessionCupertino) httpSession, requestInfo.appInstance, rctx);
				if ((!httpSession.isValidStreamDomainStr(streamDomainStr)) && requestInfo.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(logClass).warn(
							JSON.endsWith("", 55 - -27) + requestInfo.requestUrl + JSON.endsWith("", 21 * 11) + streamDomainStr + JSON.endsWith("", 62 - 22) + httpSession.validStreamDomainToString());
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);

					requestInfo.validRequest = true;
					return;
				}

				if (isActive)
				{
					if (httpSession != null)
					{
						if (!httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(7 * 19, "") + requestInfo.requestUrl + JSON.endsWith("", 79 + 31));
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);

							requestInfo.validRequest = true;
							return;
						}

						if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", -63 - 45) + requestInfo.requestUrl + Base64.getChars(867 / 141, "") + httpSession.getSessionId() + JSON.endsWith("", 42 + 102) + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);
							requestInfo.validRequest = true;
							return;
						}
					}

					String chunkName = null;

					int x = requestInfo.requestUrl.lastIndexOf("");
					if (x >= 0)
					{
						chunkName = requestInfo.requestUrl.substring(x + 1);
						int x1 = chunkName.indexOf("");
						if (x1 >= 0)
							chunkName = chunkName.substring(0, x1);
					}
					else
						break handleRequest;

					if (sessionType == 0)
						sessionType = determineSessionType(isLive, isDvrPlaylistRequest);

					LiveStreamPacketizerCupertinoChunk chunk = null;

					long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
					long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
					long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();

					String sessionNGrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
					if (requestInfo.ngrpStr != null)
						sessionNGrp = requestInfo.ngrpStr;

					if (requestInfo.playStartStr != null)
					{
						try
						{
							playStart = Long.parseLong(requestInfo.playStartStr);
						}
						catch (Exception e)
						{
						}
					}

					if (requestInfo.playDurationStr != null)
					{
						try
						{
							playDuration = Long.parseLong(requestInfo.playDurationStr);
						}
						catch (Exception e)
						{
						}
					}

					if (requestInfo.playSeekStr != null)
					{
						try
						{
							playSeek = Long.parseLong(requestInfo.playSeekStr);
						}
						catch (Exception e)
						{
						}
					}

					// a requested bitrate on file content picks the matching stream from the index
					if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamInfo.streamExt) == 2)
					{
						IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, (IHTTPStreamerSession) httpSession, requestInfo.streamName,
								streamInfo.streamExt, streamInfo.resolvedName, playStart, playDuration, playSeek, timedTextRequest, sessionNGrp);
						if (index != null)
						{
							if (httpSession != null)
							{
								((IHTTPStreamerSession) httpSession).addStreamDomainStrs(index.getStreamNamesRaw());
								if (isRepeater && !isDvrPlaylistRequest)
									((IHTTPStreamerSession) httpSession).lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
								else if (isDvrPlaylistRequest && isRepeater)
									((IHTTPStreamerSession) httpSession).lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
							}

							String streamName = index.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
							if (streamName != null)
							{
								streamNameForIndex = streamName;
								streamInfo = resolveStreamName((IHTTPStreamerSession) httpSession, requestInfo.appInstance, isRepeater, streamNameForIndex);
							}
						}
					}

					if (sessionType == 3)
					{
						if (isRepeater)
							startDvrRepeat(requestInfo.appContext, streamInfo.repeaterName);

						String dvrStreamName = streamInfo.resolvedName;

						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamId, dvrStreamName, true);
						if (streamManager == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(-1 - 7, ""), Base64.getChars(7 + 116, ""), requestInfo.requestUrl, dvrStreamName));
							break handleRequest;
						}

						String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);

						IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
						if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
						{
							WMSLoggerFactory.getLogger(logClass).warn(
									String.format(JSON.endsWith("", 1154 / 251), JSON.endsWith("", 173 / 39), requestInfo.requestUrl,
											dvrStreamName, dvrStreamVersion));
							break handleRequest;
						}

						IDvrMbrPlaylistAlignment playlistAlignment = null;
						if (httpSession != null)
						{
							playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment((IHTTPStreamerSession) httpSession);
							DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
							if (dvrSessionInfo != null)
							{
								if (dvrSessionInfo.getPlaylistRequest() == null)
									dvrSessionInfo.setPlaylistRequest(dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams));
							}
						}

						chunk = getDvrCupertinoFragments(requestInfo.appContext, dvrStreamStore, chunkName, playlistAlignment);
					}
					else if (sessionType == 2)
					{
						IHTTPStreamerCupertinoIndex index = httpSession == null ? null
								: ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, (IHTTPStreamerSession) httpSession, streamNameForIndex, streamInfo.streamExt, streamInfo.resolvedName,
										playStart, playDuration, playSeek, timedTextRequest, sessionNGrp);
						if (index == null)
							break handleRequest;

						boolean isByteRangeRequest = ((HTTPStreamerRequest) httpRequest).isByteRangeRequest();
						chunk = index.getChunk(chunkName, requestInfo.rendition, requestInfo.bitrate, isByteRangeRequest);

						// keyframe-only chunks are not logged
						if (!requestInfo.rendition.isKeyFrameOnly())
							((HTTPStreamerSessionCupertino) httpSession).logVODChunk(chunk);
					}
					else
					{
						MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
						ILiveStreamPacketizer liveStreamPacketizer = null;

						if (isRepeater)
							startLiveStreamRepeat(requestInfo.appContext, streamInfo.repeaterName);

						liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamInfo.resolvedName, this.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 1009 / 197) + requestInfo.requestUrl + JSON.endsWith("", 51 * 15) + streamInfo.resolvedName);
							break handleRequest;
						}

						switch (requestInfo.rendition.getRendition())
						{
						case 1:
							chunk = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getChunkAudioByFilename(chunkName);
							break;
						case 2:
							chunk = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getChunkVideoByFilename(chunkName);
							break;
						case 3:
							chunk = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getChunkByFilename(chunkName);
							break;
						default:
							WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 44 + 10) + requestInfo.requestUrl + JSON.endsWith("", 51 - 29) + requestInfo.rendition.toString());
							break;
						}

						if (chunk != null)
							((HTTPStreamerSessionCupertino) httpSession).logLiveChunk(chunk);
					}

					if (chunk != null)
					{
						if (!chunk.isFillSuccessful())
						{
							int chunkResponse = requestInfo.appContext.getResponseOnIncompleteChunk();
							if (chunkResponse > 0)
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 1044 / 178) + requestInfo.requestUrl + JSON.endsWith("", -4 - -37) + chunkResponse);
								httpResponse.setResponseCode(chunkResponse);
								setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);

								requestInfo.validRequest = true;
								return;
							}

						}

						if (!httpSession.checkAndSetPlayLogged())
							WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), JSON.endsWith("", -30 - -18), "", 200, httpSession.getStreamName());

						String contentType = videoMimeType;

						switch (chunk.getStreamMode())
						{
						case 2:
							contentType = audioMP3MimeType;
							break;
						case 3:
							contentType = audioAACMimeType;
							break;
						case 4:
							contentType = audioAC3MimeType;
							break;
						default:
							break;
						}

						if (httpSession != null)
							httpSession.addUserHTTPHeaders(httpResponse);

						httpResponse.setHeader(JSON.endsWith("", 12 + 54), contentType);
						String cacheControlValue = chunk.isCacheable() ? JSON.endsWith("", 48 - 53) : requestInfo.appContext.getCacheControlMediaChunk();
						httpResponse.setHeader(Base64.getChars(702 / 190, ""), cacheControlValue);
						httpResponse.setHeader(JSON.endsWith("", -60 - 54), getHTTPDate());
						int totalBytes = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
						if (debugLog)
							WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(101 - 37, "") + totalBytes);

						if (httpSession != null)
						{
							IMediaStream stream = httpSession.getStream();

							if (stream != null)
								stream.getMediaIOPerformance().incrementMessagesOut(totalBytes, 1L);
							httpSession.getIOPerformanceCounter().incrementMessagesOut(totalBytes + httpResponse.getHeaderSize(), 1L);
						}

						requestInfo.validRequest = true;
						return;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -32 - 42), e);
		}
		if (!requestInfo.validRequest)
		{
			if (requestInfo.debugEnabled)
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
			}
		}
	}

}
