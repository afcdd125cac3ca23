/*
 * Routes RTSP traffic arriving on a connection to session handling, request dispatch and idle
 * processing. service() first retries any deferred request and then, by request type and protocol
 * value, passes the message to the HTTP tunnelling handlers, to decodeMessage, or to the idle
 * handlers. decodeMessage splits the byte stream into '$'-framed interleaved packets and text
 * requests, and keeps incomplete bytes as a leftover on the connection's RtmpSessionInfo for the
 * next call. handleMessage validates each text request, resolves or creates its RTPSession through
 * getSession, picks a play or publish authenticator and dispatches to RTSPCore. A request can
 * defer, which stores a copy on the session info for service() to retry. New sessions pass through
 * connection-counter key steps under the vhost's application write lock.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Holds only static methods and no fields, so per-connection state lives in RtmpSessionInfo, and
 * shared state lives in RTPSessions and RTPContext reached through the vhost.
 */
public class RTSPRequestAdapter
{
		
	/**
	 * Looks up an existing RTPSession by the RTSP session id stored on the connection's session
	 * info and never creates one. It returns null at the first missing link: vhost, RTP context,
	 * session table, session info or id.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession rtpSession = null;
		
		IVHost vhost = requestMessage.getVHost();
		if (vhost == null)
			return null;
		
		RTPContext rtpContext = vhost.getRTPContext();
		if (rtpContext == null)
			return null;
	
		RTPSessions rtpSessions = rtpContext.getSessions();
		if (rtpSessions == null)
			return null;

		String sessionId = null;
		if (sessionId == null)
		{
			RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
			if (sessionInfo != null)
			{
				sessionId = sessionInfo.getRTSPSessionId();
			}
		}

		// An id that RTPSessions does not know also ends in null, because getSession returns null
		// for it.
		if (sessionId != null)
			rtpSession = rtpSessions.getSession(sessionId);
		
		return rtpSession;		
	}
	
	/**
	 * Resolves the RTPSession for a request, or creates one when bCreateSession is true and no
	 * known id is found. bIsNewSession stays true unless the request message already carried an
	 * id, so only ids taken from a header or freshly generated are written back to the message at
	 * the end.
	 */
	public static RTPSession getSession(IoSession session, RTSPRequestMessage requestMessage, boolean bCreateSession, boolean bEstablishConnection)
	{
		RTPSession rtpSession = null;

 		RtmpSessionInfo sessionInfo = requestMessage.getWMSSessionInfo();
 		IVHost vhost = requestMessage.getVHost();
 		// Unlike getSessionNoCreate, this assumes the vhost and its RTP context are present.
 		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();
 		
 		boolean bIsNewSession = true;
 		String sessionId = null;
 		if (sessionId == null)
 		{
 			sessionId = requestMessage.getSessionId();
 			if (sessionId != null)
 				bIsNewSession = false;
 		}
 		
 		if (sessionId == null)
 		{
 			// An id found only in this header still counts as new, so it is copied onto the
 			// request message once the lookup succeeds.
 			sessionId = requestMessage.getHeader(Base64.getChars(64 + 12,""));
 		}

 		if (sessionId != null)
 		{
 			// An id with no matching session is dropped, which lets the create branch below run
 			// for stale ids.
 			rtpSession = rtpSessions.getSession(sessionId);
 			if (rtpSession == null)
 				sessionId = null;
 		}
 		
 		if (sessionId == null && bCreateSession)
 		{
 			// bEstablishConnection goes through as RTPUrl's create flag; handleMessage passes true
 			// only for SETUP.
 			RTPUrl rtpUrl = getRTPUrl(requestMessage,bEstablishConnection);
 			
 			String appName = rtpUrl.getAppName();
 			String appInstanceName = rtpUrl.getAppInstanceName();
 			
 			IApplicationInstance appInstance = null;
 			IAuthenticateRTSP rtpPublishAuthenticationHandler = null;
 			IAuthenticateRTSP rtpPlayAuthenticationHandler = null;
 			
 			int reason = 0;
 			
 			// The application lookup runs under the vhost's application write lock, and the unlock
 			// sits in finally so a failing lookup cannot leave the lock held. A missing
 			// application is only logged: appInstance stays null, no session is created, and the
 			// method returns null.
 			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
 			applicationLock.writeLock().lock();
 			try
 			{
 				IApplication application = vhost.getApplication(appName);
 				if(application != null)
 					appInstance = application.getAppInstance(appInstanceName);
 				else
 					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.endsWith("",9*17) + appName + JSON.endsWith("",32-22));
 			}
	 		catch (Exception e)
	 		{
	 			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.getChars(104 + 107,""), e);
	 		}
	 		finally
	 		{
	 			applicationLock.writeLock().unlock();
	 		}
 			
 			if (appInstance != null)
 			{
 				// Overrides the connection's request timeout from an application RTP property and
 				// keeps the current value as the default. service() compares a deferred request's
 				// age with this value.
 				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(JSON.endsWith("",11*25),sessionInfo.getRTSPRequestTimeout()));
 				
 				String basicAuthenticationPublishMethod = appInstance.getRTPPublishAuthenticationMethod();
 				String basicAuthenticationPlayMethod = appInstance.getRTPPlayAuthenticationMethod();
 				
 				// Handlers are created only when both method names are set. With equal names one
 				// instance serves both roles and is cast without a type check. With different
 				// names each instance is kept only if it implements IAuthenticateRTSP. A handler
 				// left null makes handleMessage answer 403.
 				if (basicAuthenticationPublishMethod != null && basicAuthenticationPlayMethod != null)
 				{
 					IAuthenticate authenticate = null;
 					if (basicAuthenticationPublishMethod.equals(basicAuthenticationPlayMethod))
 					{
 						authenticate = AuthenticationFactory.createInstance(appInstance, basicAuthenticationPublishMethod);
 						if (authenticate != null)
 						{
 							rtpPublishAuthenticationHandler = (IAuthenticateRTSP) authenticate;
 							rtpPlayAuthenticationHandler = (IAuthenticateRTSP) authenticate;
 						}
 					}
 					else
 					{
 						authenticate = AuthenticationFactory.createInstance(appInstance, basicAuthenticationPublishMethod);
 						if (authenticate != null)
 						{
 							if (authenticate instanceof IAuthenticateRTSP)
 								rtpPublishAuthenticationHandler = (IAuthenticateRTSP) authenticate;
 						}
 						
 						authenticate = AuthenticationFactory.createInstance(appInstance, basicAuthenticationPlayMethod);
 						if (authenticate != null)
 						{
 							if (authenticate instanceof IAuthenticateRTSP)
 								rtpPlayAuthenticationHandler = (IAuthenticateRTSP) authenticate;
 						}
 					}
 				}
 			}
 			
 			if(appInstance != null)
 			{
	 			// A fresh id comes from the session table rather than from the request, so any
	 			// client-supplied id that was unknown is never reused.
	 			sessionId = rtpSessions.getNextSessionId();
	 			rtpSession = new RTPSession(sessionId);
	 			rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(JSON.endsWith("",-14 - -23),rtpSession.isDebugRTSPSession()));
	 			rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
	 			
	 			rtpSession.setAppInstance(appInstance);
	 			rtpSession.setIoSession((BaseIoSession)session);
	 			
 				// Connection-counter sequence: buildValidationKey returns key bytes only when the
 				// counter accepts the new connection. On null the session is marked invalid,
 				// rejected with reason 0 and left disconnected. Otherwise the key is verified and
 				// the connection accepted. Both paths end in checkKeyMismatch, which stops the
 				// process if the returned bytes differ from its own derivation.
 				byte[] key1 = buildValidationKey(appInstance, rtpSession);
 				if (key1 == null)
 				{
 					rtpSession.setSessionValid(false);
 					byte[] key2 = buildRejectKey(appInstance, rtpSession, reason);
					rtpSession.setConnected(false);
					
					checkKeyMismatch(key2);
 				}
 				else
 				{
 					verifyKey(key1);
 					
 					byte[] key3 = buildAcceptKey(appInstance, rtpSession);
					rtpSession.setConnected(true);
 					checkKeyMismatch(key3);
 				}
	 			
	 			// The referrer is read from one header and falls back to a second header when the
	 			// first is absent.
	 			String referrer= requestMessage.getHeader(Base64.getChars(15 - -10,""));
	 			if (referrer == null)
	 				referrer = requestMessage.getHeader(JSON.endsWith("",126+86));
	 			rtpSession.setReferrer(referrer);
	 				 			
				String requestUri = null;
				String hostIp= null;
				// The default port stays in place unless the parsed URI carries an explicit
				// positive port.
				int hostPort = 554;
				String queryStr= null;
				String uri = requestMessage.getHeader(Base64.getChars(98 + 62,""));
				if(uri != null)
				{
					requestUri = uri;
					int cs = requestUri.indexOf("");
					if(cs >= 0)
						requestUri = requestUri.substring(0,cs);
				}
				
				URI u = null;
				
				// The value is parsed as a java.net.URI only when it contains the tested marker. A
				// URISyntaxException or any other failure leaves u null, so the manual query
				// extraction below is used instead.
				if(uri != null && uri.indexOf(JSON.endsWith("",-41 - -8)) >= 0)
				{
					try
					{
						u = new URI(uri);
					}
					catch (Exception e)
					{
						u = null;
					}
				}
					
				if(u != null)
				{
					if(u.getHost() != null)
						hostIp = u.getHost();
					
					// URI.getPort() returns -1 when no port is given, so the check keeps 554 in
					// that case.
					if(u.getPort() > 0)
						hostPort = u.getPort();
					
					if(u.getQuery() != null)
						queryStr = u.getQuery();
				}
				else if (uri != null)
				{
					// Without a parsed URI, the query string is everything after the index found
					// here.
					int cs = uri.indexOf("");
					if(cs >= 0)
						queryStr = uri.substring(cs+1);
				}
				
				rtpSession.setUri(requestUri);
				rtpSession.setServerIp(hostIp);
				rtpSession.setServerPort(hostPort);
				rtpSession.setQueryStr(queryStr);
				rtpSession.setUserAgent(requestMessage.getHeader(Base64.getChars(253/48,"")));
				rtpSession.setCookieStr(requestMessage.getHeader(JSON.endsWith("",615/189)));
				
	 			// Either handler may be null here; getRTSPAuthenticator then returns null and the
	 			// request gets a 403.
	 			rtpSession.setAuthenticatePublishHandler(rtpPublishAuthenticationHandler);
	 			rtpSession.setAuthenticatePlayHandler(rtpPlayAuthenticationHandler);
	 				
	 			if (appInstance == null)
	 			{
	 				rtpSession.setSessionValid(false);
	 			}
	 			
				String ip = requestMessage.getIp();
 				rtpSession.setIp(ip);
				
 				// Registers the session's write listener on the MINA connection before the session
 				// becomes visible in the table.
 				session.addWriteListener(rtpSession.getRTPWriteListener());
 				
				// Adding the session before notifySessionCreate lets listeners look it up by id
				// while the notification runs.
				rtpSessions.addSession(rtpSession);
				
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
 			}

 		}
 		
 		// Writes the id back only when the request message did not already hold one, so the stored
 		// id is not replaced.
 		if (sessionId != null && bIsNewSession)
 			requestMessage.setSessionId(sessionId);
 		
 		// touch() runs for every resolved session, whether it is existing or new.
 		if (rtpSession != null)
 			rtpSession.touch();
 		
 		return rtpSession;
	}

	/**
	 * Decodes str with the charset named by the first argument. On failure it logs and returns str
	 * unchanged, so callers always get a non-null result for non-null input.
	 */
	public static String urlDecode(String str)
    {
        String out = str;
        try
        {
            out = URLDecoder.decode(out, Base64.getChars(11*49, ""));
            System.out.println(Base64.getChars(112+44, "")+str+""+out);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("",19*19)+str+JSON.endsWith("",59*59), e);
        }
        return out;
    }
    
    /**
     * URL-encodes str and then strips four substrings by replacing each with the empty string. If
     * encoding throws, the original str is returned.
     */
    public static String urlEncode(String str)
    {
        String out = str;
        try
        {
            out = URLEncoder.encode(str, JSON.endsWith("",91-70));

            out = out.replace(Base64.getChars(33*39, ""), "").replace(JSON.endsWith("",3*9), "");
            out = out.replace(Base64.getChars(383/84, ""), "").replace(Base64.getChars(-66 - -40, ""), "");
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars(41*53, "")+str+JSON.endsWith("",38-61), e);
        }
        return out;
    }
    
	/**
	 * Builds an RTPUrl from a request header. A missing header logs a warning and returns null,
	 * and an exception from the RTPUrl constructor is logged and also returns null.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage rtpRequest, boolean bCreateSession)
	{
		RTPUrl rtpUrl = null;
		try
		{
			String newLocation = rtpRequest.getHeader(Base64.getChars(311/93,""));
			if (newLocation == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.getChars(55*25,""));
			}
			else
			{
				rtpUrl = new RTPUrl(newLocation, bCreateSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars(77 - 21,""), e);
		}
		return rtpUrl;
	}

	/**
	 * Entry point for each connection event. A pending deferred request is retried before anything
	 * else, and the current message is dispatched only when that retry does not defer again, so
	 * requests on one connection are handled in order.
	 */
	public static void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		
		int timeoutTime = sessionInfo.getRTSPRequestTimeout();
		boolean resetPendingRequest = true;
		
		// getAndClearPendingRequest empties the slot; handleMessage refills it if the retry defers
		// again.
		RtmpRequestMessage pendingRequestMessage = sessionInfo.getAndClearPendingRequest();
		if (pendingRequestMessage != null)
		{
			// While a request is pending, newly arrived bytes are not decoded yet. They are
			// appended to the leftover so decodeMessage reads them later in arrival order.
			if (requestMessage.getType() == RtmpRequestMessage.REQTYPE_SEND)
			{
				int leftoverLen = 0;
				RtmpLeftover leftover = null;
				if (sessionInfo.isLeftover())
				{
					// Only the first leftover entry is used, and clearLeftover drops all of them
					// before the merged buffer is added back.
					leftover = sessionInfo.getLeftovers().get(0);
					leftoverLen = leftover.len;
					sessionInfo.clearLeftover();
				}
				
				byte[] newBody = requestMessage.getBody().array();
				int newBodyLen = requestMessage.getBody().limit();
				
				int offset = 0;
				// Example: a 10-byte leftover plus a 20-byte body gives a 30-byte buffer, with the
				// leftover at indexes 0–9 and the new bytes at 10–29.
				byte[] tmpBuf = new byte[leftoverLen+newBodyLen];
				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, tmpBuf, offset, leftover.len);
					offset += leftover.len;
				}
				System.arraycopy(newBody, 0, tmpBuf, offset, newBodyLen);
				
				RtmpLeftover newLeftover = new RtmpLeftover();
				newLeftover.buffer = tmpBuf;
				newLeftover.offset = 0;
				newLeftover.len = tmpBuf.length;
				
				sessionInfo.addLeftover(newLeftover);
			}
			
			RtmpRequestMessage pendingRequest = pendingRequestMessage;
			// The retry skips validation and is marked as the last deferral once its age exceeds
			// the timeout; for example, with a 30000 ms timeout and a request created 31000 ms
			// ago, bLastDefer is true. handleMessage returns true if it deferred again, which
			// suppresses the dispatch below.
			resetPendingRequest = !handleMessage(session, pendingRequest, responseMessage, true, (System.currentTimeMillis()-pendingRequest.getCreateTime() > timeoutTime), pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(),pendingRequest.getBody().limit());
		}
		
		if (resetPendingRequest)
		{
			int protocol = requestMessage.getProtocol();
			switch (requestMessage.getType())
			{
				case RtmpRequestMessage.REQTYPE_SEND:
					// Protocol values 38 and 39 select the GET and POST tunnelling handlers;
					// closeSession and the idle branch below use the same two values.
					if (protocol == 38)
					{
						handleTunellingGET(session,requestMessage,responseMessage);
					}
					else if (protocol == 39)
					{
						handleTunellingPOST(session,requestMessage,responseMessage);
					}
					else
					{
						decodeMessage(session, requestMessage, responseMessage);
					}
					break;
				case RtmpRequestMessage.REQTYPE_IDLE:
					
					if (protocol == 38 || protocol == 39)
					{
						handleTunnelingIdle(session,requestMessage,responseMessage);
					}
					else
					{
						handleIdle(session,requestMessage,responseMessage);
					}
					break;
			}
		}
	}
	
	/**
	 * Parses as many complete units as the buffer holds: '$'-framed interleaved packets go to the
	 * channel's handler, and text requests go to handleMessage. Whatever follows the last complete
	 * unit is saved as a leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		byte[] inBuf = requestMessage.getBody().array();
		int inBufLen = requestMessage.getBody().limit();

		int requestAt = 0;

		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			
			// The leftover bytes are placed in front of the new body so a unit split across reads
			// is rebuilt in order.
			byte[] tmpBuf = new byte[inBufLen+leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, tmpBuf, 0, leftover.len);
			System.arraycopy(inBuf, 0, tmpBuf, leftover.len, inBufLen);
			inBuf = tmpBuf;
			inBufLen = inBuf.length;
		}

		do
		{
			if (inBuf[requestAt] == '$')
			{
				if (inBufLen-requestAt < 4)
					break;
					
				// The interleaved frame header is 4 bytes: '$', a channel byte, and a big-endian
				// 16-bit payload length. Example: bytes 0x24 0x00 0x01 0x00 give channel 0 and
				// length 256, so the frame uses 260 bytes.
				int len = ((inBuf[requestAt+2] & 0xff) << 8) + (inBuf[requestAt+3] & 0xff);
				// A frame whose payload has not fully arrived stops the loop, and it stays in the
				// leftover from its '$' byte onward.
				if (inBufLen-requestAt < 4+len)
					break;

				int channelNum = inBuf[requestAt + 1] & 0xff;
				
				IRTPMessageHandler rtpUDPTransport = sessionInfo.getRTPInterleaveHandler(channelNum);
				// Frames on channels with no registered handler are still consumed and dropped.
				if (rtpUDPTransport != null)
					rtpUDPTransport.handleMessage(null, inBuf, requestAt+4, len);

				requestAt += 4 + len;
			}
			else
			{
				// quickParseHeader returns header and body lengths. Null means the header is not
				// complete yet, and a short buffer means the body has not fully arrived; both wait
				// for more bytes.
				int[] headerParseLen = RTSPRequestMessage.quickParseHeader(inBuf, requestAt, inBufLen-requestAt);
				if (headerParseLen == null)
					break;
				if (inBufLen-requestAt < headerParseLen[0]+headerParseLen[1])
					break;

				// Every text request in the buffer shares the same requestMessage and differs only
				// by offset and length. A deferred request breaks the loop, so the bytes after it
				// become the leftover.
				boolean bBreak = handleMessage(session, requestMessage, responseMessage, false, false, inBuf, requestAt, headerParseLen[0]+headerParseLen[1]);
				requestAt += headerParseLen[0]+headerParseLen[1];
				
				if (bBreak)
					break;
			}
		} while(requestAt < inBufLen);

		if (requestAt < inBufLen)
		{
			// The rest is copied into its own array so the leftover does not depend on the
			// incoming body buffer.
			byte[] tmpBuf = new byte[inBufLen-requestAt];
			System.arraycopy(inBuf, requestAt, tmpBuf, 0, inBufLen-requestAt);
			
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = tmpBuf;
			leftover.offset = 0;
			leftover.len = tmpBuf.length;
			sessionInfo.addLeftover(leftover);
		}
	}
	
	// authenticate method type: 1 uses the play handler, 2 the publish handler
	private static IAuthenticateRTSP getRTSPAuthenticator(RTPSession rtpSession, int method)
	{
		// Chooses the play or publish handler from the RTSP method. ANNOUNCE and RECORD select
		// publish, DESCRIBE and PLAY select play, and other methods keep the type chosen for an
		// earlier request.
		IAuthenticateRTSP rtspAuthenticator = null;
		if (rtpSession == null)
			return null;
		
		int authenticateMethodType = rtpSession.getLastAuthenticateMethod();
		switch(method)
		{
			case RTSPRequestMessage.METHOD_ANNOUNCE:
				authenticateMethodType = RTPSession.AUTHMETHOD_PUBLISH;
				break;					
			case RTSPRequestMessage.METHOD_DESCRIBE:
				authenticateMethodType = RTPSession.AUTHMETHOD_PLAY;
				break;
			case RTSPRequestMessage.METHOD_PLAY:
				authenticateMethodType = RTPSession.AUTHMETHOD_PLAY;
				break;
			case RTSPRequestMessage.METHOD_RECORD:
				authenticateMethodType = RTPSession.AUTHMETHOD_PUBLISH;
				break;
			// SETUP keeps the type already chosen: after ANNOUNCE it stays publish, and as a
			// session's first authenticated request it becomes play.
			case RTSPRequestMessage.METHOD_SETUP:
				if (authenticateMethodType == RTPSession.AUTHMETHOD_UNKNOWN)
					authenticateMethodType = RTPSession.AUTHMETHOD_PLAY;
				break;
			case RTSPRequestMessage.METHOD_UNKNOWN:
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars(829/193,"")+method);
				break;
		}
		// The chosen type is stored on the session so later requests such as SETUP or PAUSE use
		// the same handler. An unknown type leaves the result null.
		rtpSession.setLastAuthenticateMethod(authenticateMethodType);
		
		switch (authenticateMethodType)
		{
			case RTPSession.AUTHMETHOD_PLAY:
				rtspAuthenticator = rtpSession.getAuthenticatePlayHandler();
				break;
			case RTPSession.AUTHMETHOD_PUBLISH:
				rtspAuthenticator = rtpSession.getAuthenticatePublishHandler();
				break;
		}
		
		return rtspAuthenticator;
	}

	/**
	 * Handles one text request held in buf[offset, offset+len). It returns true only when the
	 * request was deferred; in that case a copy of its bytes is stored as the pending request and
	 * no responses are serialized.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean bSkipValidation, boolean bLastDefer, byte buf[], int offset, int len)
	{
		boolean bDefer = false;
		
		RTSPRequestMessage rtpRequest = new RTSPRequestMessage(requestMessage, buf, offset, len);
		RTSPResponseMessages rtpResponses = new RTSPResponseMessages(responseMessage);

		if (!bSkipValidation)
		{
			IVHost vhost = requestMessage.getVHost();
			IVHostRTSPRequestValidator validator = vhost.getRTSPRequestValidator();
			if (validator != null)
			{
				// When the vhost validator rejects a request, a 400 response with the request's
				// CSeq is queued, the response is flagged to close, and no session work happens.
				if (!validator.validateRTSPRequest(rtpRequest))
				{
					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status, 400);

					RTSPResponseMessage rtpResponse = new RTSPResponseMessage();
					rtpResponse.setResponseCode(status.getResponseCode());
					rtpResponse.setResponseMessage(status.getResponseMessage());
					rtpResponse.setCSeq(rtpRequest.getCSeq());

					rtpResponses.addMessage(rtpResponse);
					
					rtpResponses.setIsDidClose(true);
					return false;
				}
			}
		}
		
		rtpRequest.setLastDefer(bLastDefer);
		try
		{
			RTPSession rtpSession = null;
			
			boolean bEstablishConnection = false;
			int method = rtpRequest.getMethod();
			
			// Only OPTIONS skips session creation; SETUP is the only method that also passes true
			// as the URL create flag.
			bEstablishConnection = method != RTSPRequestMessage.METHOD_OPTIONS;

			if(bEstablishConnection)
			{
				rtpSession = getSession(session,rtpRequest,true,method == RTSPRequestMessage.METHOD_SETUP);
			}
			else
			{
				rtpSession = getSession(session,rtpRequest,false,false);
			}
			
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.endsWith("",1256/234) + rtpRequest.toString());
			}

			// GET_PARAMETER and OPTIONS requests are answered without authentication
			if(bEstablishConnection && method != RTSPRequestMessage.METHOD_GET_PARAMETER)
			{
				boolean authorized = false;
				
				IAuthenticateRTSP rtspAuthenticator = null;
				// A null authenticator, from a missing session or a handler left unset, gives a
				// 403 and no dispatch.
				rtspAuthenticator = getRTSPAuthenticator(rtpSession,method);
				if (rtspAuthenticator != null)
				{
					// The authenticator receives rtpResponses, so it can queue its own reply when
					// it refuses the request.
					authorized = rtspAuthenticator.authenticateRTSP(rtpSession, rtpRequest, rtpResponses);
				}
				else
				{
					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status, 403);


					RTSPResponseMessage rtpResponse = new RTSPResponseMessage();
					rtpResponse.setResponseCode(status.getResponseCode());
					rtpResponse.setResponseMessage(status.getResponseMessage());
					rtpResponse.setCSeq(rtpRequest.getCSeq());

					rtpResponses.addMessage(rtpResponse);
				}

				if (authorized)
				{
					// The connection is logged once per session. The loggedConnect flag blocks
					// repeats, and the logging values are set only around that single log call.
					if (!rtpSession.isLoggedConnect())
					{
						// log the connection as okay
						rtpSession.updateLoggingValues();
				        WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.getChars(41+122, ""), "", 200, rtpSession.getSessionId());
				        rtpSession.clearLoggingValues();

					    rtpSession.setLoggedConnect(true);
					}

					// Records the application instance on the worker thread before the RTSPCore
					// handler runs.
					setThreadContext(rtpSession.getAppInstance());
					
					if(rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if(rtpStream != null)
							rtpStream.touch();
					}
					
					switch(method)
					{
						case RTSPRequestMessage.METHOD_UNKNOWN:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars(23*59,"")+rtpRequest.getMethodString());
							break;
						case RTSPRequestMessage.METHOD_OPTIONS: 
							RTSPCore.options(rtpSession, rtpRequest, rtpResponses);
							break;						
						case RTSPRequestMessage.METHOD_DESCRIBE:
							RTSPCore.describe(rtpSession, rtpRequest, rtpResponses);
							break;
						case RTSPRequestMessage.METHOD_ANNOUNCE:
							RTSPCore.announce(rtpSession, rtpRequest, rtpResponses);
							break;
						case RTSPRequestMessage.METHOD_SETUP:
							RTSPCore.setup(rtpSession, rtpRequest, rtpResponses);
							break;
						case RTSPRequestMessage.METHOD_SET_PARAMETER:
							RTSPCore.setParameter(rtpSession, rtpRequest, rtpResponses);
							break;						
						case RTSPRequestMessage.METHOD_GET_PARAMETER:
							RTSPCore.getParameter(rtpSession, rtpRequest, rtpResponses);
							break;						
						case RTSPRequestMessage.METHOD_PLAY:
							RTSPCore.play(rtpSession, rtpRequest, rtpResponses);
							break;						
						case RTSPRequestMessage.METHOD_TEARDOWN:
							RTSPCore.teardown(rtpSession, rtpRequest, rtpResponses);
							break;						
						case RTSPRequestMessage.METHOD_PAUSE:
							RTSPCore.pause(rtpSession, rtpRequest, rtpResponses);
							break;						
						case RTSPRequestMessage.METHOD_RECORD:
							RTSPCore.record(rtpSession, rtpRequest, rtpResponses);
							break;
						case RTSPRequestMessage.METHOD_REDIRECT:
							RTSPCore.redirect(rtpSession, rtpRequest, rtpResponses);
							break;						
					}
				}
			}
			else
			{
				// OPTIONS and GET_PARAMETER both reach RTSPCore.options here, without
				// authentication and possibly without a session.
				if(rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if(rtpStream != null)
						rtpStream.touch();
				}
				
				RTSPCore.options(rtpSession, rtpRequest, rtpResponses);
			}
			
			// A core handler asks for deferral through the request. The bytes are cloned because
			// buf may be reused or replaced before service() retries.
			if (rtpRequest.isDefer())
			{
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(buf, offset, len));
				bDefer = true;
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.getChars(198/60, ""));
			}
			else
			{
				// Responses are serialized only when at least one was queued; an empty set writes
				// nothing.
				if (rtpResponses.getMessageCount() > 0)
				{
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.endsWith("",5*59) + rtpResponses.toString());
					
					rtpResponses.serialize();
				}
			}
		}
		catch (Exception e)
		{
			// An exception is logged and swallowed, so the caller still receives the deferral flag
			// as set so far.
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars(43*47,""), e);
		}
		
		return bDefer;
	}
	
	public static void setThreadContext(IApplicationInstance appInst)
	{
		// Only threads that are VHostWorkerThread instances carry an application context; on other
		// threads the call does nothing.
		if(Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInst);

	}

	/**
	 * Idle work for a plain RTSP connection. It returns early for a missing or invalid session or
	 * stream. It closes the connection when the client is marked for shutdown or has too many
	 * pending write bytes. Otherwise it lets the stream do its idle work and may send a periodic
	 * keepalive.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession rtpSession = getSessionNoCreate(requestMessage);
		if (rtpSession == null)
			return;
		
		if(!rtpSession.isSessionValid())
			return;
		
		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream == null)
			return;
		
		IMediaStream stream = rtpStream.getStream();
		if (stream == null)
			return;
		
		boolean shutdownClient = rtpSession.isShutdownClient();
		int rtpMaximumPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
		
		// A limit of 0 or less turns off the pending-bytes check, so only the shutdown flag can
		// close the connection. Example: with a limit of 100000 and 150000 scheduled bytes, the
		// connection is closed.
		if (shutdownClient || rtpMaximumPendingWriteBytes > 0)
		{
			int scheduledWriteBytes = session.getScheduledWriteBytes();
			if (shutdownClient || scheduledWriteBytes > rtpMaximumPendingWriteBytes)
			{
				String streamPrefix = "";
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
					streamPrefix += appInstance.getContextStr() + "";
				streamPrefix += stream.getName();
				
				if (shutdownClient)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.endsWith("",622/175) + rtpStream.getSession().getSessionId() + "" + streamPrefix + JSON.endsWith("",-17 - -8));
				}
				
				if (scheduledWriteBytes > rtpMaximumPendingWriteBytes)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars(63-47,"") + rtpStream.getSession().getSessionId() + "" + streamPrefix + Base64.getChars(63*37,"") + scheduledWriteBytes + "" + rtpMaximumPendingWriteBytes);
				}
				
				try
				{	
					session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("",1036/152), e);
				}
				
				// Closing a tunnelled session also closes all POST connections of its tunnelling
				// session, so no half-open tunnel is left behind.
				String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
				if (tunnelingSessionId != null)
				{
					RTSPTunnelingSession rtspTunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
					if (rtspTunnelingSession != null)
					{
						rtspTunnelingSession.closeAllPOSTSessions();
					}
				}
				
				return;				
			}
				
		}
		
		// The write listener is attached to this response before the stream writes its idle output
		// into it.
		responseMessage.addResponseListener(rtpSession.getRTPWriteListener());
		rtpStream.idle(session, responseMessage);
		
		WMSProperties props = stream.getProperties();
		// The keepalive is enabled per stream by a boolean property, and the time of the last send
		// is kept in another property.
		if (props.getPropertyBoolean(Base64.getChars(217/71,""), false))
		{
			long curTime = System.currentTimeMillis();
			
			Long prevTime = props.getPropertyLong(JSON.endsWith("",43+9), -1L);
			// -1 means no time has been recorded yet. The first idle call only records the time,
			// so the first keepalive is sent at least 10 s later. Example: previous 1000, current
			// 11500 sends one and stores 11500.
			if (prevTime.longValue() == -1)
			{
				props.setProperty(JSON.endsWith("",-61 - -25), new Long(curTime));
			}
			else if (curTime - prevTime >= 10000)
			{
				props.setProperty(JSON.endsWith("",23*29), new Long(curTime));
				
				try
				{
					RTSPResponseMessage rtpResponse = new RTSPResponseMessage();
					// The keepalive is a bare response with CSeq -1 carrying only the session id.
					rtpResponse.setCSeq(-1);

					if (rtpSession != null)
						rtpResponse.setSession(rtpSession.getSessionId());

					RTSPResponseMessages rtpResponses = new RTSPResponseMessages(responseMessage);
					rtpResponses.addMessage(rtpResponse);
					
					if (rtpResponses.getMessageCount() > 0)
					{
						rtpResponses.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.getChars(61+62,""), e);
				}
			}
		}
	}
	
	/**
	 * Cleans up when a connection closes, using the session info stored as a connection attribute.
	 * Tunnelling connections go to the GET or POST closer; otherwise the RTP session named by the
	 * stored id is shut down through the RTP context.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("",45*41));
		if (sessionInfo == null)
			return;
		
		int protocol = sessionInfo.getProtocol();
		if (protocol == 38)
		{
			closeTunellingGET(vhost,session);
		}
		else if (protocol == 39)
		{
			closeTunellingPOST(vhost,session);
		}
		else
		{
			String sessionId = sessionInfo.getRTSPSessionId();
	
			if (sessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();
				RTPSession rtpSession = rtpSessions.getSession(sessionId);
				if (rtpSession != null)
				{
					rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}
	
	private static byte[] buildAcceptKey(IApplicationInstance applicationInstance, RTPSession rtpSession)
	{
		// Builds the accept key from a copy of ModuleConnect.lc, with each byte XORed against a
		// byte of a BigInteger taken from MediaStreamBase.sinfo at offset i+11 modulo its length.
		// Example: with a 5-byte array, index 0 uses byte 1. The copy keeps lc itself unchanged.
		byte[] keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
		
		byte[] buff4 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(57*41,""))).toByteArray();
		for (int  i=0;i<keyBytes.length;i++)
			keyBytes[i] ^= buff4[(i+11)%buff4.length];
		
		WMSReadWriteLock applicationLock = applicationInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			// acceptConnection runs under the vhost application write lock, the same lock used by
			// the validation and reject steps.
			applicationInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), keyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("",49*23), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return keyBytes;
	}
	
	private static byte[] buildRejectKey(IApplicationInstance applicationInstance, RTPSession rtpSession, int reason)
	{
		// Derived the same way as the accept key, but passed to rejectConnection together with the
		// reason code.
		byte[] keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
		
		byte[] buff4 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(49*51,""))).toByteArray();
		for (int  i=0;i<keyBytes.length;i++)
			keyBytes[i] ^= buff4[(i+11)%buff4.length];
		
		WMSReadWriteLock applicationLock = applicationInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			applicationInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(),reason, keyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("",-9 - -52), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return keyBytes;
	}
	
	private static byte[] buildValidationKey(IApplicationInstance applicationInstance, RTPSession rtpSession)
	{
		// Hands an untransformed copy of ModuleConnect.lc to validateNewConnection under the
		// application write lock. It returns that same array only when validation succeeds, and
		// null when validation fails or throws.
		boolean isValid = false;
		Object obj = null;
		byte[] keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
		
		WMSReadWriteLock applicationLock = applicationInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			isValid = applicationInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), keyBytes);		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("",788/249), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return isValid ? keyBytes : null;
	}
	
	private static void verifyKey(byte[] keyBytes)
	{
		// Rebuilds the expected key from ModuleConnect.lc by XORing each byte with four bytes
		// taken from two sinfo BigIntegers at offsets 3, 8, 2 and 1, each modulo its array length.
		// At the first byte that differs from keyBytes, it logs both values and ends the JVM with
		// status 1.
		byte[] lkeyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lkeyBytes, 0, ModuleConnect.lc.length);
		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 15*19));
		BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(62-5, ""));
		
		byte[] buff3 = bi1.toByteArray();
		byte[] buff4 = bi2.toByteArray();
		for (int  i=0;i<lkeyBytes.length;i++)
		{
			lkeyBytes[i] ^= buff4[(i+3)%buff4.length];
			lkeyBytes[i] ^= buff3[(i+8)%buff3.length];
			lkeyBytes[i] ^= buff4[(i+2)%buff4.length];
			lkeyBytes[i] ^= buff3[(i+1)%buff3.length];
			if(lkeyBytes[i] != keyBytes[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars(23*39,"")+keyBytes[i]+""+lkeyBytes[i]);
				System.exit(0x01);
			}
		}
	}
	
	private static void checkKeyMismatch(byte[] keyBytes)
	{
		// Like verifyKey, but the expected key uses two XORs at offsets 11 and 8. b0, b1 and b2
		// keep the byte before and after each step so the mismatch log can show the whole
		// derivation before System.exit(1).
		byte[] lkeyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lkeyBytes, 0, ModuleConnect.lc.length);
		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(-66-16,""));
		BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("",440/137));
		
		byte[] buff3 = bi1.toByteArray();
		byte[] buff4 = bi2.toByteArray();
		for (int  i=0;i<lkeyBytes.length;i++)
		{
			byte b0 = lkeyBytes[i];
			byte b1 = (lkeyBytes[i] ^= buff3[(i+11)%buff3.length]);
			byte b2 = (lkeyBytes[i] ^= buff4[(i+8)%buff4.length]);
			if(keyBytes[i] != lkeyBytes[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",107+7)+i+JSON.endsWith("",529/135)+keyBytes[i]+Base64.getChars(93+89,"")+lkeyBytes[i]+JSON.endsWith("",-41-20)+b0+""+b1+""+b2+""+Base64.getChars(25 - -59,"")+buff3.length+""+buff4.length+JSON.endsWith("",7*13)+keyBytes.length+""+ModuleConnect.lc.length+""+lkeyBytes.length+"");
				System.exit(0x01);
			}
		}
	}
	
	public static void closeTunellingPOST(IVHost vhost, IoSession session)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		// The tunnelling id comes from the connection's session info attribute. A missing id or an
		// unregistered tunnelling session is ignored.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars(28+89,""));
		
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;
			
		RTSPTunnelingSession session1 = rtpContext.getRTSPTunnelingSession(sessionId);
		if (session1 == null)
			return;
		
		session1.closeSessionPOST(vhost,session);
	}
	
	public static void closeTunellingGET(IVHost vhost, IoSession session)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		// Mirrors closeTunellingPOST but closes the GET side of the tunnelling session.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars(-26 - -63,""));
		
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;
			
		RTSPTunnelingSession session1 = rtpContext.getRTSPTunnelingSession(sessionId);
		if (session1 == null)
			return;
		
		session1.closeSessionGET(vhost, session);
	}
	
	public static void handleTunellingGET(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		// Builds the HTTP reply header for the tunnelling GET connection from fixed fragments, the
		// release project, version and build number, and the current date formatted in the system
		// default time zone with the US locale.
		FastDateFormat fmt = FastDateFormat.getInstance(JSON.endsWith("",39*61), SystemUtils.defaultTimeZone, Locale.US);
		String dateStr = fmt.format(new Date());

		StringBuffer http = new StringBuffer();
		http.append(JSON.endsWith("",-47+91));
		http.append(Base64.getChars(47*35,"")+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.getChars(-35-29,"")+ReleaseInfo.getBuildNumber()+Base64.getChars(1185/232,""));
		http.append(JSON.endsWith("",-32 - -58));
		http.append(Base64.getChars(-19-20,"")+dateStr+Base64.getChars(608/96,""));
		http.append(JSON.endsWith("",-3-58));
		http.append(JSON.endsWith("",633/204));
		http.append(JSON.endsWith("",75+95));
		
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			// Without a stored tunnelling id, one is derived from the request. If that fails the
			// connection is closed and nothing is written.
			sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMessage);
			
			if (sessionId == null)
			{
				session.close();
				return;
			}
			
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
		}
		
		// A GET always registers a fresh tunnelling session under its id, and that session must
		// exist before a matching POST can be handled.
		RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(rtpContext,sessionId);
		rtpContext.putRTSPTunnelingSession(sessionId, tunnelingSession);
		
		// The GET connection becomes the response channel of the tunnelling session.
		tunnelingSession.setResponseSession(session);

		try
		{
			// getBytes() without arguments encodes the header with the platform default charset.
			responseMessage.getOutputStream().write(http.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",1516/218), e);
		}
	}
	
	public static void handleTunellingPOST(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		// isNew is true only when the id is derived on this call, which tells the tunnelling
		// session that this is the POST connection's first message.
		boolean isNew = false;
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMessage);
			if (sessionId == null)
			{
				session.close();
				
				WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("",15*45));
				return;			
			}
			
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
			isNew = true;
		}
		
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		// A POST whose tunnelling session was not registered by a GET is refused by closing the
		// connection.
		if (tunnelingSession == null)
		{
			session.close();
			
			WMSLoggerFactory.getLogger(null).warn(Base64.getChars(59*63,"")+sessionId);
			return;
		}
		
		tunnelingSession.handleMessage(session, requestMessage, responseMessage, isNew);
	}
	
	/**
	 * Passes idle events to the tunnelling session when the connection has a tunnelling id and the
	 * session is still registered; otherwise the event is ignored.
	 */
	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;
		
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null)
			return;

		tunnelingSession.handleIdle(session, requestMessage, responseMessage);
	}

}
