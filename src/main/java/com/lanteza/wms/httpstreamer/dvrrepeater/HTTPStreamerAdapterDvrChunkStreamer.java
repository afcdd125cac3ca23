/*
 * Serves ranges of stored DVR chunks over HTTP, for use by repeaters, and also keeps the TCP
 * connections that carry those requests alive or closes them. service() either handles a request
 * of type 3, which re-serves a pending request or applies idle and stalled-write timeouts, or
 * passes a real request to serviceMsg. serviceMsg sends URIs with the chunk suffix to onDvrChunk.
 * onDvrChunk decodes the query, gets or creates a per-application-instance session, checks it,
 * collects the requested chunks through canRepeat, buildChunksHolder and findStreamManager, then
 * serializes them into the response body. State shared across requests is the RtmpSessionInfo
 * attribute on each IoSession, sessionIdMap and the inherited lastHTTPOriginLicenseCheck.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Acts both as the adapter that answers chunk requests and, through IHTTPSessionFactory, as the
 * source of the HTTPStreamerSessionDvrChunk sessions it hands out.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> logClass = HTTPStreamerAdapterDvrChunkStreamer.class;

	/**
	 * Turned on by the adapter property, by either of two vhost properties, or by debug logging
	 * being enabled for this class; init applies these in that order.
	 */
	protected boolean debugLog = false;
	/**
	 * Used only as the minimum number of milliseconds between two origin license checks in
	 * onDvrChunk, so with 5000 a check happens at most once every five seconds.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	/**
	 * Age in milliseconds after which a request that is still pending gets a 404 from service();
	 * init can override it.
	 */
	protected int requestTimeout = 8000;

	/**
	 * Applies only to connections marked close-on-idle; the others use tcpKeepAliveTimeout
	 * instead.
	 */
	protected int tcpTimeToLive = 500;				// Time To Live is the grace period that we keep a TCP connection
														// open before closing the TCP connection while we wait for any
														// pending HTTP requests to come through.
	protected int tcpKeepAliveTimeout =2500 * 2;	// If we aren't able to write to the output buffer for an extended
														// period (or the output buffer gets stuck) then we will kill the TCP session.
	
	protected String chunkMimeType = JSON.endsWith("", 898 / 239);

	/**
	 * Maps an application instance context string to the id of the session this adapter created
	 * for it, so later requests in that instance pass that id to getOrCreateSession.
	 */
	protected Map<String, String> sessionIdMap =new HashMap<String, String>();
	

	/**
	 * Calls super.init first so the adapter and vhost properties are available. Each property read
	 * uses the current field value as its default, so a missing property keeps the value set in
	 * the field declaration.
	 */
	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(5);
		chunkMimeType = getProperties().getPropertyStr(Base64.getChars(78 + 8, ""), chunkMimeType); 
		requestTimeout=getProperties().getPropertyInt(Base64.getChars(33 * 7, ""), requestTimeout);
		tcpTimeToLive=getProperties().getPropertyInt(JSON.endsWith("", 63 * 53), tcpTimeToLive);
		tcpKeepAliveTimeout=getProperties().getPropertyInt(Base64.getChars(21 * 51, ""), tcpKeepAliveTimeout);
		debugLog = getProperties().getPropertyBoolean(Base64.getChars(809 / 163, ""), debugLog); 
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.getChars(70 + 8, ""), debugLog); 
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 11 * 19), debugLog); 
		// Debug logging for this class forces debugLog on, whatever the properties say.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Accepts a URI when the base class does, or otherwise when it contains the adapter's own
	 * marker substring. The outcome is logged when debugLog is set.
	 */
	@Override
	public boolean canHandle(String uri)
	{

		int p = uri.indexOf("");
		if (p >= 0)
			uri = uri.substring(0, p);

		boolean ok = super.canHandle(uri);
		if (!ok) 
			ok = (uri.indexOf(JSON.endsWith("", 23 * 41)) >= 0);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 824 / 246) + uri + Base64.getChars(98 + 47, "") + ok); 

		return ok;
	}

	
	/**
	 * Works out the result from ts, which is read once and used for every timeout comparison and
	 * session touch in this call.
	 */
	@Override
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long ts=System.currentTimeMillis();
		
		// A type 3 request does no new work of its own: it either re-serves a stored pending
		// request or does connection housekeeping.
		if (rtmpRequest.getType()==3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 35 * 23));
			// The pending request is cleared before it is served again, so serviceMsg may store it
			// again. If it is still pending afterwards and is older than requestTimeout, it is
			// dropped with a 404. Example: created at 1000 and re-served at 9500 gives 8500 >
			// 8000, so the client gets 404.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(ts, session, pendingRequest, rtmpResponse);
				if (rtmpSessionInfo.isPendingRequest() && (ts-pendingRequest.getCreateTime()) > this.requestTimeout)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 108 - 1) + requestTimeout); 
					rtmpSessionInfo.getAndClearPendingRequest();
					rtmpResponse.setResponseCode(404);
				}
			}
			else
			{
				// With nothing queued to write, the stall tracker is reset. A close-on-idle
				// connection closes after tcpTimeToLive (500 ms idle) and any other connection
				// after tcpKeepAliveTimeout (5000 ms idle).
				long idleTime = ts- session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();

				boolean killSession = false;
				if (scheduledWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							// killSession stays false here, so the HTTP sessions below are still
							// touched even though the connection was closed.
							session.close();
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							killSession = true;
						}
					}
				}
				
				// if we still have bytes still to write and it has been a long time since we last could write any bytes then close the session.
				else
				{
					// Stall detection: whenever the queued byte count changes, the new count and
					// time are recorded. If the count stays the same for longer than
					// tcpKeepAliveTimeout, the connection is closed. Example: 1200 bytes queued at
					// t=0 and still 1200 at t=5001 leads to close.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != scheduledWriteBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(ts);
					}
					else if ((ts-lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
					{
						session.close();
						killSession = true;
					}
				}
				
				// keep the HTTP sessions alive unless a keep-alive timeout closed the connection.
				if (!killSession)
				{
					for(IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
						httpSession.touch(ts);
				}
			}
		}
		else
			serviceMsg(ts, session, rtmpRequest, rtmpResponse);
	}
	
	
	/**
	 * Exceptions are logged and not rethrown, so a failure here leaves the response as far as it
	 * got. The closeOnIdle flag is reset on every request, so the Connection header of the latest
	 * request decides which idle timeout service() applies.
	 */
	public void serviceMsg(long timeCreated, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 122 - 63));
			String path = request.getPath();
			// Removes exactly one character from the end when the path ends with the checked
			// suffix.
			if (path.endsWith(JSON.endsWith("", 456 / 122)))
				path = path.substring(0, path.length()-1);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(439 / 74, "") + path); 

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			httpResponse.setHeadResponse(httpRequest.isHeadRequest());
			
			// A request that fails the validity check gets no further handling here.
			if (!checkValidRequest(httpRequest, httpResponse))
				return;
			
			IVHost vhost = request.getVHost();
			String connHeader = httpRequest.getHeader(Base64.getChars(830 / 218, ""));
			boolean doCloseOnIdle = false;
			if (connHeader != null && connHeader.equalsIgnoreCase(Base64.getChars(59 * 17, ""))) 
				doCloseOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(doCloseOnIdle);
			
			String uri = path;
			
			int p = uri.indexOf("");
			if (p >= 0)
				uri = uri.substring(0, p);
	
			// Only URIs with the chunk suffix are handled; any other path returns without this
			// method setting a response code.
			if (uri.endsWith(JSON.endsWith("", 35 + 17)))
			{
				onDvrChunk(timeCreated, session, vhost, httpRequest, httpResponse);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 195 / 55), e); 
		}
	}
	
	/**
	 * Every branch that writes a response sets httpRequestHandled. When no query header is
	 * present, no application context is found, or an exception is thrown, the flag stays false
	 * and the tail of the method writes a 404.
	 */
	public void onDvrChunk(long timeCreated, final IoSession session, final IVHost vhost, final IHTTPRequest httpRequest, final IHTTPResponse httpResponse)
	{
		boolean httpRequestHandled = false;
		boolean keepRequestPending = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("",22 - 14));
		
		int lastSeq = 0;
		
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		try
		{
			// The request parameters come from a header rather than from the path. After
			// URL-decoding, that header is parsed twice: by DvrStreamingURL for the application
			// and stream names, and by DvrChunkFragmentId for the stream types and index range.
			String urlQuery = httpRequest.getHeader(JSON.endsWith("", 41 * 45)); 
			if (urlQuery != null)
			{
				urlQuery = HTTPStreamerUtils.urlDecode(urlQuery);
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("",33 * 7), Base64.getChars(35 - 28, ""), urlQuery)); 
				DvrStreamingURL streamURL = new DvrStreamingURL(urlQuery, 2);
				
				String appName=streamURL.getAppName();
				String appInstanceName=streamURL.getAppInstanceName();
				String streamName=streamURL.getStreamName();
				// The unversioned base name is passed to getStreamDomainStr, which ignores it.
				String streamBaseName=DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
				String queryStr=streamURL.getQueryStr();	
				String adapterName=this.getAdapterName();
				httpStreamerAppContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("",13 * 11),Base64.getChars(4 + 65, ""), urlQuery, adapterName)); 
				}
				else 
				{
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					this.setThreadContext(appInstance);
		
					String streamDomainStr = getStreamDomainStr(appInstance, streamBaseName);
		
					boolean allowCreate = true;
					boolean secureRequest = false;
					boolean isRepeater = isRepeater(appInstance);
		
					String expectedDvrId = determineDvrId(allowCreate, isRepeater);
					DvrChunkFragmentId dvrFragId = DvrChunkFragmentId.parseURL(urlQuery);
					
					// Null until this adapter has created a session for the application instance.
					String orginatingSessionId= sessionIdMap.get(appInstance.getContextStr());
					
					boolean isPrimary = httpStreamerAppContext.isHTTPOriginOn();
					// Runs only when the HTTP origin is on, and at most once per
					// CROSSDOMAIN_READ_FREQUENCY. Example: with the last check at 10000, a request
					// at 14000 skips it and one at 15001 runs it. The timestamp is updated before
					// checking, so a failed check also postpones the next one. Any exception
					// inside the check becomes a LicensingException that propagates out of this
					// block.
					if (isPrimary && (lastHTTPOriginLicenseCheck < 0 || (timeCreated-lastHTTPOriginLicenseCheck) > CROSSDOMAIN_READ_FREQUENCY))
					{
						lastHTTPOriginLicenseCheck = timeCreated;
						try
						{
							String sKeyS = (String)MediaStreamBase.sinfo.get("");
							byte[] sKeyKey = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
							String keyLicense = RTMPRequestAdapter.deriveServerString(sKeyKey, sKeyS);
							if (keyLicense.indexOf(Base64.getChars(49 * 47, "") + RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(172))) < 0
									&& keyLicense.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 422 / 102)) + "" + RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(172))) < 0) 
								throw new LicensingException(RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(0)));					
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(0)));					
						}
					
					}

					// When a new session is created, its id is stored under this application
					// instance so that later requests pass it back as the originating session id.
					HTTPSessionGetResponse httpStreamerSessionGetResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, orginatingSessionId, streamDomainStr, isPrimary, allowCreate, timeCreated);
					IHTTPStreamerSession httpStreamerSession = httpStreamerSessionGetResponse.httpStreamerSession;
					if (httpStreamerSessionGetResponse.didCreate)
						sessionIdMap.put(appInstance.getContextStr(), httpStreamerSession.getSessionId());
					
					HTTPStreamerStreamNameParts sp = resolveStreamName(httpStreamerSession, appInstance, isRepeater, streamBaseName);
		
					// without a session the request is not validated and gets a 403.
					boolean doAuthorize = false;
					boolean doAuth2 = false;
		
					if (httpStreamerSession != null)
					{
						// The validated and active flags feed the two 403 checks below. Attaching
						// the session to the connection's RtmpSessionInfo ties it to this TCP
						// connection.
						HTTPStreamerSessionValid httpSessionValid = markSessionValid(appInstance, sp.resolvedName, sp.streamExt, queryStr, JSON.endsWith("", -55 + 58), httpStreamerSession, httpRequest.getRemoteAddr(), timeCreated, allowCreate, secureRequest);
						doAuthorize = httpSessionValid.isValidated;
						doAuth2 = httpSessionValid.isActive;
						
						
						httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpStreamerAppContext);
					}
					
					// A session that is not validated, or is missing, gets a 403 with a warning.
					// One that is validated but not active gets a 403 with no log entry.
					if (doAuthorize == false)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 28 + 79)); 
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
						httpRequestHandled = true;
					}
					else if (doAuth2 == false || httpStreamerSession == null)
					{
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
						httpRequestHandled = true;
					}
					else
					{
						// The create notification is sent only once, because the flag is cleared
						// as it is read.
						if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, appInstance);
						
						// Chunks are served only when the session accepts this domain string or
						// domain protection is off for the context; otherwise the else branch at
						// the end answers 403.
						if (httpStreamerSession.isValidStreamDomainStr(streamDomainStr) || !httpStreamerAppContext.isStreamDomainProtectionActive())
						{
							if (!doAuth2)
							{
								
							}
							else if (httpStreamerSession != null && httpStreamerSession.isAcceptSession() == false)
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("",1036 / 243), JSON.endsWith("", 9 * 7), urlQuery));
				
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
								httpRequestHandled = true;
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(17 * 43, "") + urlQuery + JSON.endsWith("", 628 / 203) + httpStreamerSession.getSessionId() + Base64.getChars(125 + 102, "") + httpStreamerSession.getRedirectSessionURL()); 
								httpStreamerSession.doSessionRedirect(httpResponse);
								httpRequestHandled = true;
							}
							else
							{
					
								
								IDvrStreamManager streamManager = findStreamManager(appInstance, expectedDvrId, streamName);
								if (streamManager == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("",99 + 71), JSON.endsWith("", 17 + 110), urlQuery, streamName)); 
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
									
									httpRequestHandled = true;
								}
								else 
								{
									// The requested range covers every listed stream type for each
									// index from start to end, inclusive.
									ArrayList<Integer> streamList = dvrFragId.getTypes();
									int firstFragmentIndex = dvrFragId.getStartIndex();
									int lastFragmentIndex = dvrFragId.getEndIndex();
		
									if (!canRepeat(streamManager, streamName, streamList, firstFragmentIndex, lastFragmentIndex))
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(5 * 39, ""), Base64.getChars(-31 - 17, ""), urlQuery, streamName)); 
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
										httpRequestHandled = true;
									}
									else
									{
										DvrRawChunksHolder chunksHolder = buildChunksHolder(streamManager, streamName, streamList, firstFragmentIndex, lastFragmentIndex);
										if (chunksHolder == null || chunksHolder.getNumberChunks() <= 0)
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(486 / 116, ""), JSON.endsWith("",-34 - -1), urlQuery, streamName, firstFragmentIndex, lastFragmentIndex)); 
											httpResponse.setResponseCode(403);
											setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
											httpRequestHandled = true;
										}
										else
										{
											// checkAndSetPlayLogged makes only the first
											// successful response of a session write the access
											// log entry.
											boolean logAccess=!httpStreamerSession.checkAndSetPlayLogged();
											if (logAccess)
											{
												WMSLoggerFactory.getLogger(logClass).info(null,httpStreamerSession.getStream(), JSON.endsWith("", 37 - 3), "", 200, httpStreamerSession.getStreamName());
											}
											
											httpResponse.setHeader(JSON.endsWith("", 900 / 150), chunkMimeType);	
											// The cast assumes the adapter's context is the DVR
											// chunk streamer context type; cache control comes
											// from there.
											httpResponse.setHeader(Base64.getChars(13 * 57, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer)httpStreamerAppContext).getCacheControl());
											httpResponse.setHeader(JSON.endsWith("", 927 / 134), this.getHTTPDate());
											
											// An empty encryption property counts as no
											// encryption. The decryption setting is read from the
											// application instance instead of the stream manager.
											// The server GUID joined with the manager's context
											// string is passed to serialize along with both
											// settings.
											String encryptionStr = streamManager.getProperties().getPropertyStr(Base64.getChars(377 / 86, ""), null);
											if (StringUtils.isEmpty(encryptionStr))
												encryptionStr=null;
											
											String decryptionStr = streamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.endsWith("", -21 - 10), null);
											
											byte[] dataOut = chunksHolder.serialize(encryptionStr, decryptionStr, LiveRepeaterKey.getServerGUID()+""+streamManager.getContextStr());
											if (dataOut == null)
											{
												WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", -52 + 54),Base64.getChars(59 + 93, ""), urlQuery, streamName, firstFragmentIndex, lastFragmentIndex)); 
												httpResponse.setResponseCode(403);
												setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
												httpRequestHandled = true;
											}
											else
											{
												// The request's byte range, if any, is applied by
												// setResponseBody. It returns the body length, which
												// the counters use: the stream counter adds only the
												// body length, while the session counter adds the
												// body length plus the header size.
												HTTPStreamerByteRange range = ((HTTPStreamerRequest)httpRequest).getByteRange();
												
												int dataOutLen = setResponseBody(dataOut, range, (HTTPStreamerResponse)httpResponse);

												if (debugLog)
													WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("",683 / 223)+dataOutLen); 
												
												if (httpStreamerSession !=null)
												{
													IMediaStream stream = httpStreamerSession.getStream();
													
													if (stream!=null)
														stream.getMediaIOPerformance().incrementMessagesOut(dataOutLen, 1);
													httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(dataOutLen+httpResponse.getHeaderSize(), 1);
												}
												

												httpRequestHandled = true;
											}
											
		
										}
									
									}
		
								}
							}
						}
						else
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("",31 * 13), JSON.endsWith("",15 + 58), urlQuery, streamDomainStr)); 
							
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
							httpRequestHandled = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(59 + 37, ""), e); 
		}
		
		if (!httpRequestHandled)
		{
			// keepRequestPending would store the raw request so that service() re-serves it on a
			// later type 3 call.
			if (keepRequestPending)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
			}
		}
	}

	
	/**
	 * Built only from the vhost name and the application instance context, so every stream in one
	 * application instance shares one domain string.
	 */
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamNameStr)
	{
		return appInstance.getVHost().getName()+"" + appInstance.getContextStr();
	}

	/**
	 * Returns false when the manager is null, when the stream has no store, or when the store is
	 * encrypted and the manager has an empty repeater shared secret. The type list and the index
	 * range appear only in the debug log; they are not checked here.
	 */
	protected boolean canRepeat(IDvrStreamManager stream, String streamName, ArrayList<Integer> streamList, int firstFragmentIndex, int lastFragmentIndex)
	{
		if (stream == null)
			return false;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(1259 / 181, ""), JSON.endsWith("", 41 * 3), stream.getContextStr()+""+streamName, firstFragmentIndex, lastFragmentIndex)); 
		
		IDvrStreamStore streamStore = stream.getStreamStore(streamName);
		if (streamStore == null)										// stream doesn't exist
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(73 + 20, ""), Base64.getChars(183 / 55, ""), stream.getContextStr()+""+streamName));
			return false;
		}
		else if (streamStore.hasEncryption())
		{
			String encryptionSharedSecret = stream.getEncryptionRepeaterSharedSecret();
			if (StringUtils.isEmpty(encryptionSharedSecret))
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(39 * 43, ""), Base64.getChars(37 * 41, ""), streamStore.getContextStr())); 
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Fills the holder index by index, and within each index in the order of streamList. Example:
	 * types [0,1] and range 5..6 give the order (0,5), (1,5), (0,6), (1,6). A missing chunk is
	 * logged and skipped. An exception stops the loop but keeps the chunks already added. A start
	 * index above the end index gives an empty holder, which onDvrChunk answers with 403.
	 */
	private final DvrRawChunksHolder buildChunksHolder(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> streamList, int firstFragmentIndex, int lastFragmentIndex)
	{
		if (streamManager == null)
			return null;
		
		DvrRawChunksHolder chunksHolder = null;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(46 + 46, ""), JSON.endsWith("",22 - -48), streamManager.getContextStr()+""+streamName, firstFragmentIndex, lastFragmentIndex)); 
		
		chunksHolder = null;
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);						
		if (streamStore == null)										// stream doesn't exist
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 53 + 57), Base64.getChars(1027 / 243, ""), streamManager.getContextStr()+""+streamName));
			return null;
		}
		else
		{
			chunksHolder = new DvrRawChunksHolder();
			
			try
			{
				for (int idx = firstFragmentIndex; idx <= lastFragmentIndex; idx++)
				{					
					for (int streamId : streamList)
					{
						DvrChunk chunk = streamStore.getDvrChunkByIndex(streamId, idx);
						if (chunk != null)
						{											
							if (debugLog)
								WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(640 / 202, ""), Base64.getChars(754 / 141, ""), streamId, idx)); 				
							addChunkToHolder(chunksHolder, streamId, idx, chunk);
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(72 + 91, ""), Base64.getChars(7 * 19, ""), streamStore.getContextStr(), streamId, idx));
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(427 / 107, ""), JSON.endsWith("", 61 - 47), streamStore.getContextStr(), e.getMessage()), e);
			}
			
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(-33 - 15, "")+chunksHolder+JSON.endsWith("", 57 * 15)+chunksHolder.getNumberChunks()); 

		}			
			
		return chunksHolder;
	}


	
	/**
	 * Delegates the lookup to DvrStreamManagerUtils with the expected DVR id and stream name; a
	 * null result makes onDvrChunk answer with 403.
	 */
	private final IDvrStreamManager findStreamManager(IApplicationInstance appInstance, String expectedDvrId, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(51 - 7, ""), Base64.getChars(56 - -4, ""), appInstance.getContextStr()+""+streamName)); 

		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, expectedDvrId, streamName, true);
		
		return streamManager;
	}
	
	
	/**
	 * Each block records its stream type and index beside the chunk, so serialize can place it.
	 */
	private final void addChunkToHolder(DvrRawChunksHolder chunksHolder, int streamId, int idx, DvrChunk chunk)
	{
		DvrRawChunkBlock chunkBlock = new DvrRawChunkBlock(streamId, idx, chunk);
		
		chunksHolder.addChunk(chunkBlock);
	}
	
	/**
	 * Called through IHTTPSessionFactory, so every session created for this adapter is an
	 * HTTPStreamerSessionDvrChunk.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDvrChunk();
	}

}
