/*
 * Routes raw SIP traffic from a MINA connection to the SIP handlers and the RTP session model.
 * service first retries any deferred request, then either splits a received byte buffer into
 * interleaved RTP packets and SIP messages (decodeMessage) or does idle-time housekeeping
 * (handleIdle). handleMessage wraps each SIP message and gets or creates an RTPSession through
 * getSession. It authenticates the session, dispatches by method to SIPCore, and then either
 * serializes the responses or stores the request as pending for a later retry. Partial bytes wait
 * in the session info's leftover list between calls, and session creation consults the application
 * instance's connection counter under the vhost application write lock.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;

public class SIPRequestAdapter
{
	/**
	 * Looks up an existing RTP session from the RTSP session id held in the request's session
	 * info, and never creates one. Any missing link in the vhost, RTP context, sessions chain
	 * gives null, which handleIdle treats as nothing to do.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession rtpSession = null;
		
		IVHost vhost = request.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{
					String sessionId = null;
					
					if (sessionId == null)
					{
						RtmpSessionInfo requestSessionInfo = request.getSessionInfo();
						if (requestSessionInfo != null)
							sessionId = requestSessionInfo.getRTSPSessionId();
					}
					
					if (sessionId != null)
						rtpSession = rtpSessions.getSession(sessionId);
				}
			}
		}
		
		return rtpSession;
	}
	
	/**
	 * Resolves the RTP session for one SIP request. An id carried by the request is preferred,
	 * then a header value. An id with no matching session is dropped rather than rejected. With no
	 * session and createIfNull set, a new session is built for the application instance named in
	 * the request URL. The result is null when creation is off or the application or instance
	 * cannot be found. Any resolved session is touched before it is returned.
	 */
	public static RTPSession getSession(IoSession ioSession, SIPRequestMessage sipRequest, boolean createIfNull)
	{
		RTPSession rtpSession = null;
		String sessionId = null;
		boolean generatedId = true;
		String remoteIpAddress = null;
		
		RtmpSessionInfo rtmpSessionInfo = sipRequest.getWMSSessionInfo();
		IVHost vhost = sipRequest.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		RTPSessions rtpSessions = rtpContext.getSessions();

		remoteIpAddress = sipRequest.getIp();
		
		if (sessionId == null)
		{
			// An id taken from the request itself clears generatedId, so it is not written back
			// onto the request at the end.
			sessionId = sipRequest.getSessionId();
			if (sessionId != null)
				generatedId = false;
		}

		if (sessionId == null)
		{
			sessionId = sipRequest.getHeader(JSON.endsWith("", 3*33));
		}
		
		if (sessionId != null)
		{
			// A supplied id that matches no live session is cleared, so the creation branch below
			// replaces it instead of the request failing.
			rtpSession = rtpSessions.getSession(sessionId);
			
			if (rtpSession == null)
			{
				// hmm, someone supplied a session but it is not valid.
				// we're going to allow this.
				sessionId = null;
			}
		}
		
		if (sessionId == null && createIfNull)
		{
			SIPUrl sipUrl = getSIPUrl(sipRequest, false);
			String appName = sipUrl.getAppName();
			String appInstanceName = sipUrl.getAppInstanceName();
			
			Object adapter = null;
			IApplicationInstance appInstance = null;
			IAuthenticateSIP authenticationPublishHandler = null;
			IAuthenticateSIP authenticationPlayHandler = null;
			
			// Application lock
			WMSReadWriteLock vhostReadWriteLock = vhost.getApplicationLock();
			
			// The application and instance lookup runs under the vhost application write lock, so
			// it is serialized with other holders of that lock. The finally block releases the
			// lock even when the lookup throws; the exception is only logged and appInstance stays
			// null.
			vhostReadWriteLock.writeLock().lock();
			try
			{
				IApplication appibMBean = vhost.getApplication(appName);
				if (appibMBean != null)
					appInstance = appibMBean.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.getChars(358/75, "")+appName+Base64.getChars(235/48, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.getChars(19*49, ""), e);
			}
			finally
			{
				vhostReadWriteLock.writeLock().unlock();
			}
			
			if (appInstance != null)
			{
				// load any specific rtsp request timeout setting.
				rtmpSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.getChars(45*47, ""), rtmpSessionInfo.getRTSPRequestTimeout()));
				
				String publishAuthenticator = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthenticator = appInstance.getRTPPlayAuthenticationMethod();
				// Authentication handlers are built only when both a publish and a play method
				// name are configured. Equal names share one instance for both roles. Different
				// names create two instances, each kept only if it implements IAuthenticateSIP.
				// Otherwise the handlers stay null, and handleMessage answers non-OPTIONS requests
				// with 403.
				if (publishAuthenticator != null && playAuthenticator != null)
				{
					IAuthenticate adaptorAuthenticator = null;
                    if (publishAuthenticator.equals(playAuthenticator))
                    {
                    	// one authenticator serves both publish and play
                    	adaptorAuthenticator = AuthenticationFactory.createInstance(appInstance, publishAuthenticator);
                        if (adaptorAuthenticator != null)
                        {
                        	authenticationPlayHandler = (IAuthenticateSIP)adaptorAuthenticator;
                        	authenticationPublishHandler = (IAuthenticateSIP)adaptorAuthenticator;
                        }
                    }
                    else
                    {
                    	adaptorAuthenticator = AuthenticationFactory.createInstance(appInstance, publishAuthenticator);
                        if (adaptorAuthenticator != null && adaptorAuthenticator instanceof IAuthenticateSIP)
                        	authenticationPublishHandler = (IAuthenticateSIP)adaptorAuthenticator;

                    	adaptorAuthenticator = AuthenticationFactory.createInstance(appInstance, playAuthenticator);
                        if (adaptorAuthenticator != null && adaptorAuthenticator instanceof IAuthenticateSIP)
                        	authenticationPlayHandler = (IAuthenticateSIP)adaptorAuthenticator;
                    }
				}
			}

			if (appInstance != null)
			{
				// A session is created only when an application instance was resolved, and it
				// always gets a fresh id from the shared session set.
				sessionId = rtpSessions.getNextSessionId();
				
				// create a session and add it to our list of sessions
				rtpSession = new RTPSession(sessionId);

				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.getChars(115+103, ""), rtpSession.isDebugRTSPSession()));
				
				rtpSession.setRTSPTunnelingSessionId(rtmpSessionInfo.getRTSPTunnelingSessionId());
				
				// attach the AppInstance to the session
				rtpSession.setAppInstance(appInstance);

				// Connection-counter handshake. A null key means validateNewConnection refused or
				// threw; the session is then marked invalid and not connected, and the rejection
				// is recorded with opcode 0. Otherwise the validated key is checked and the
				// acceptance is recorded. In both branches the key returned by the accept or
				// reject step is checked again, and any mismatch ends the process.
				byte[] key = deriveValidatedKey(appInstance, rtpSession);
				
				if (key == null)
				{
					// rejected by the connection counter: the session is marked invalid
					rtpSession.setSessionValid(false);
					key = deriveRejectKey(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyKeyWithDetails(key);
				}
				else
				{
					verifyKey(key);
					key = deriveAcceptKey(appInstance, rtpSession);
					rtpSession.setConnected(true);
					verifyKeyWithDetails(key);
				}
				
				// The referrer comes from one header and falls back to a second header when the
				// first is absent.
				String referrer = sipRequest.getHeader(JSON.endsWith("", 120-60));
				if (referrer == null)
					referrer = sipRequest.getHeader(JSON.endsWith("", 1372/241));
				rtpSession.setReferrer(referrer);
				
				String queryStr = null;
				String uriStr = null;
				String serverIp = null;
				// The port defaults to 554 and is replaced only when a parsed URI carries an
				// explicit port. URI.getPort returns -1 when no port is given, so 554 stays.
				int serverPort = 554;

				// uriStr keeps the full header value. u is a copy that may be cut before a
				// separator, and u is what the session stores as its URI.
				String u = uriStr = sipRequest.getHeader(Base64.getChars(92-32, ""));
				if (u != null)
				{
					int p = u.indexOf("");
					if (p >= 0)
					{
						u = u.substring(0, p);
					}
				}

				URI uriStruct = null;
				
				// Only header values containing the marker string are parsed as java.net.URI. A
				// parse failure leaves uriStruct null, so the plain-string fallback below extracts
				// the query instead.
				if (uriStr != null && uriStr.indexOf(Base64.getChars(17*27, "")) >= 0)
				{
					try
					{
						uriStruct = new URI(uriStr);
					}
					catch (Exception e)
					{
						uriStruct = null;
					}
				}
				
				if (uriStruct != null)
				{
					if (uriStruct.getHost() != null)
						serverIp = uriStruct.getHost();
					if (uriStruct.getPort() > 0)
						serverPort = uriStruct.getPort();
					if (uriStruct.getQuery() != null)
						queryStr = uriStruct.getQuery();
				}
				else if (uriStr != null)
				{
					// Fallback for values that were not parsed: the query is everything after the
					// first separator character.
					int p = uriStr.indexOf("");
					if (p >= 0)
						queryStr = uriStr.substring(p+1);
				}
				
				rtpSession.setUri(u);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);
				rtpSession.setUserAgent(sipRequest.getHeader(JSON.endsWith("", -37+119)));
				rtpSession.setCookieStr(sipRequest.getHeader(Base64.getChars(21*39, "")));
				// The handlers chosen above are stored as IAuthenticateRTSP. A null handler stays
				// null through the cast.
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticationPublishHandler);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticationPlayHandler);
				
				if (appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(remoteIpAddress);
				// Registering the session's write listener on the IoSession lets the session
				// observe writes on this connection.
				ioSession.addWriteListener(rtpSession.getRTPWriteListener());
				
				// The session joins the shared set before creation listeners are notified, so a
				// listener can already look it up by id.
				rtpSessions.addSession(rtpSession);
				
				rtpSessions.notifySessionCreate(appInstance, rtpSession);				
			}
		}

		// Only ids that did not come from the request's own session id are set onto the request,
		// whether generated here or read from the header.
		if (sessionId != null)
			if (generatedId)
				sipRequest.setSessionId(sessionId);

		if (rtpSession != null)
			rtpSession.touch();
		
		return rtpSession;
	}
	
	/**
	 * Decodes URL escapes with a fixed charset name. If decoding throws, the error is logged and
	 * the input is returned unchanged.
	 */
	public static String urlDecode(String value)
	{
		String encoded;
		encoded = value;
		try
		{
			encoded = URLDecoder.decode(encoded, Base64.getChars(23*13, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars(27*45, "")+value+Base64.getChars(92+12, ""), e);
		}
		return encoded;
	}
	
	/**
	 * URL-encodes with a fixed charset name, then applies four literal string replacements to the
	 * encoded text. If encoding throws, the error is logged and the input string is returned
	 * unchanged.
	 */
	public static String urlEncode(String value)
	{
		String encoded;
		encoded = value;
		try
		{
			encoded = URLEncoder.encode(encoded, JSON.endsWith("", 12-4));
			encoded = encoded.replace(JSON.endsWith("", 37*29), "").replace(Base64.getChars(62-27, ""), "");
			encoded = encoded.replace(JSON.endsWith("", 17*31), "").replace(JSON.endsWith("", 29*35), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("", 47*59)+value+Base64.getChars(64+15, ""), e);
		}
		return encoded;
	}
	
	/**
	 * Parses the request URL header into a SIPUrl, passing the permissive flag through. The result
	 * is null, with a warning logged, when the header is missing or SIPUrl construction throws.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage sipRequest, boolean permissive)
	{
		SIPUrl sipUrl = null;
		try
		{
			String uriStr = sipRequest.getHeader(Base64.getChars(31+125, ""));
			if (uriStr == null)
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(JSON.endsWith("", 360/64));
			else
				sipUrl = new SIPUrl(uriStr, permissive);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(JSON.endsWith("", 522/103), e);
		}
		
		return sipUrl;
	}
	
	/**
	 * Entry point for each message from the connection. A deferred request is retried first. If
	 * the current message is a SEND, its body is appended to the leftover bytes so nothing is lost
	 * while the retry runs. If the retry defers again, the current message is not processed now;
	 * its bytes already wait in the leftover list.
	 */
	public static void service(org.apache.mina.common.IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();
		boolean pendingReady = true;
		
		// if the last request was deferred, then retry it.
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			if (request.getType() == RtmpRequestMessage.REQTYPE_SEND)
			{
				// append the current request data onto the pending leftover data
				byte[] pendingArray = null;
				int pendingOffset = 0;
				int pendingLen = 0;
				byte[] dst = null;
				int dstLen = 0;
				
				// Only the first leftover entry is used, and clearLeftover drops the whole list
				// before the merged buffer is added back.
				if (sessionInfo.isLeftover())
				{
					RtmpLeftover pendingLeftover = sessionInfo.getLeftovers().get(0);
					pendingArray = pendingLeftover.buffer;
					pendingOffset = pendingLeftover.offset;
					pendingLen = pendingLeftover.len;
					sessionInfo.clearLeftover();
				}
				
				byte[] src = request.getBody().array();
				int srcLen = request.getBody().limit();
				
				// Worked example: a 10-byte leftover and a 30-byte body give a 40-byte buffer. The
				// leftover is copied first and the body follows at position 10.
				dstLen = pendingLen + srcLen;
				int dstPos = 0;

				// combine the current leftover with the current request data.
				dst = new byte[dstLen];
				if (pendingArray != null)
				{
					System.arraycopy(pendingArray, pendingOffset, dst, dstPos, pendingLen);
					dstPos += pendingLen;
				}
				System.arraycopy(src, 0, dst, dstPos, srcLen);
				
				RtmpLeftover newLeftover = new RtmpLeftover();
				newLeftover.buffer = dst;
				newLeftover.offset = 0;
				newLeftover.len = dstLen;
				sessionInfo.addLeftover(newLeftover);
			}
			
			long time = System.currentTimeMillis();

			// The retry passes isRetry true and sets isTimeout when the pending request is older
			// than the timeout. For example, with a 10000 ms timeout, a request created 12000 ms
			// ago retries as timed out. handleMessage returns true when it deferred again.
			pendingReady = !handleMessage(ioSession, pendingRequest, response, true, (time-pendingRequest.getCreateTime()) > requestTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
		}

		if (!pendingReady)
			return;
		
		request.getProtocol();
		// SEND messages are decoded and IDLE messages run housekeeping; any other type is ignored.
		switch (request.getType())
		{
			case RtmpRequestMessage.REQTYPE_SEND:
			{
				decodeMessage(ioSession, request, response);
				break;
			}
			case RtmpRequestMessage.REQTYPE_IDLE:
			{
				handleIdle(ioSession, request, response);
				break;
			}
		}
	}
	
	/**
	 * Splits one buffer into interleaved RTP packets and complete SIP messages. Leftover bytes
	 * from the previous call are prepended first. Parsing stops at the first incomplete item or
	 * after a message that deferred, and the unconsumed tail becomes the new leftover.
	 */
	public static void decodeMessage(org.apache.mina.common.IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		
		byte[] buffer = request.getBody().array();

		int offset = 0;
		int limit = request.getBody().limit();
		
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			
			byte[] dst = new byte[limit + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, dst, 0, leftover.len);
			System.arraycopy(buffer, 0, dst, leftover.len, limit);
			
			buffer = dst;
			limit = buffer.length;
		}

		int next = offset;
		do
		{
			// '$' starts an interleaved RTP packet: channel byte and 16-bit length follow
			if (buffer[next]=='$')
			{
				// An interleaved frame is '$', a channel byte, a 16-bit big-endian length, then
				// the payload. Example: 24 00 01 F4 means channel 0 and length 0x01F4 = 500, so
				// 504 bytes are needed. With fewer bytes the loop stops and they are kept for the
				// next call.
				int remaining = limit - next;
				if (remaining < 4)
					break;
				
				int rtpLen = ((buffer[next+2]&0xFF)<<8) + (buffer[next+3]&0xFF);
				
				if (remaining < 4 + rtpLen)
					break;
				
				int channelId = (buffer[next+1]&0xFF);
				// Each channel id maps to its own handler. A packet on a channel with no handler
				// is still consumed and skipped, so parsing stays aligned.
				IRTPMessageHandler rtpHandler = sessionInfo.getRTPInterleaveHandler(channelId);
				if (rtpHandler != null)
					rtpHandler.handleMessage(null, buffer, next+4, rtpLen);
				
				next+= 4 + rtpLen;
			}
			else
			{
				// header length, content length
				int offsets[] = SIPRequestMessage.quickParseHeader(buffer, next, limit - next);
				if (offsets == null)
					break;
				
				int remaining = limit - next;
				
				if (remaining < offsets[0] + offsets[1])
					break;
	
				// A deferred message is still consumed here because handleMessage has already
				// stored a copy as the pending request. Stopping right after it keeps later bytes
				// in the leftover until the retry succeeds.
				boolean done = handleMessage(ioSession, request, response, false, false, buffer, next, offsets[0] + offsets[1]);
				
				next+= offsets[0] + offsets[1];
				
				if (done)
					break;
			}
		}
		while (next < limit);

		// Any unconsumed tail is copied into a fresh array, so the leftover does not share the
		// request's buffer.
		if (next < limit)
		{
			byte[] buf = new byte[limit - next];
			System.arraycopy(buffer, next, buf, 0, buf.length);
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = buf;
			leftover.offset = 0;
			leftover.len = buf.length;
			sessionInfo.addLeftover(leftover);
		}
	}
	
	/**
	 * Handles one SIP message held in buffer[off, off+len). It returns true only when the message
	 * was deferred and stored for retry. OPTIONS never creates a session and skips authentication.
	 * Exceptions are logged and the defer flag reached so far is returned.
	 */
	public static boolean handleMessage(org.apache.mina.common.IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean isRetry, boolean isTimeout, byte[] buffer, int off, int len)
	{
		boolean defer = false;
		SIPRequestMessage sipRequest = new SIPRequestMessage(request, buffer, off, len);
		SIPResponseMessages sipResponses = new SIPResponseMessages(response);

		// The timeout decision from service reaches the handlers through setLastDefer.
		sipRequest.setLastDefer(isTimeout);
		
		try
		{
			int method = sipRequest.getMethod();
			RTPSession rtpSession = getSession(ioSession, sipRequest, method != SIPRequestMessage.METHOD_OPTIONS);
			
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.endsWith("", 51-4)+sipRequest.toString());

			if (method == SIPRequestMessage.METHOD_OPTIONS)
			{
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}
				SIPCore.options(rtpSession, sipRequest, sipResponses);
			}
			else
			{
				boolean authenticated = true;

				// No session or no SIP handler yields a 403 response carrying the request's CSeq
				// and method, and dispatch is skipped.
				IAuthenticateSIP authenticationSubscriber = getAuthenticateHandler(rtpSession, method);
				
				if (authenticationSubscriber != null)
				{
					authenticated = authenticationSubscriber.authenticateSIP(rtpSession, sipRequest, sipResponses);
				}
				else
				{
					// no authentication handler: answer with 403
					RTPRequestStatus status = new RTPRequestStatus();
					SIPStatics.setStatus(status, 403);
					SIPResponseMessage tmpResponse = new SIPResponseMessage();
					tmpResponse.setResponseCode(status.getResponseCode());
					tmpResponse.setResponseMessage(status.getResponseMessage());
					tmpResponse.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
					sipResponses.addMessage(tmpResponse);
					authenticated = false;
				}

				if (authenticated)
				{
					// The connect event is logged once per session. The logging values are set
					// just for that call and then cleared.
					if (!rtpSession.isLoggedConnect())
					{
						// log connect
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.getChars(7*25, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}
					
					// Handlers run with the worker thread's application context set to the
					// session's instance.
					setThreadContext(rtpSession.getAppInstance());
					
					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}

					// handle the SIP request.
					switch (method)
					{
						case SIPRequestMessage.METHOD_INVITE:
							SIPCore.invite(rtpSession, sipRequest, sipResponses);
							break;

						case SIPRequestMessage.METHOD_ACK:
							SIPCore.ack(rtpSession, sipRequest, sipResponses);
							break;

						case SIPRequestMessage.METHOD_OPTIONS:
							SIPCore.options(rtpSession, sipRequest, sipResponses);
							break;

						case SIPRequestMessage.METHOD_CANCEL:
							SIPCore.cancel(rtpSession, sipRequest, sipResponses);
							break;

						case SIPRequestMessage.METHOD_BYE:
							SIPCore.bye(rtpSession, sipRequest, sipResponses);
							break;

						case SIPRequestMessage.METHOD_REGISTER:
							SIPCore.register(rtpSession, sipRequest, sipResponses);
							break;

						case SIPRequestMessage.METHOD_INFO:
							SIPCore.info(rtpSession, sipRequest, sipResponses);
							break;

						case SIPRequestMessage.METHOD_SUBSCRIBE:
							SIPCore.subscribe(rtpSession, sipRequest, sipResponses);
							break;

						case SIPRequestMessage.METHOD_REFER:
							SIPCore.refer(rtpSession, sipRequest, sipResponses);
							break;

						case SIPRequestMessage.METHOD_NOTIFY:
							SIPCore.notify(rtpSession, sipRequest, sipResponses);
							break;

						case SIPRequestMessage.METHOD_MESSAGE:
							SIPCore.message(rtpSession, sipRequest, sipResponses);
							break;

						case SIPRequestMessage.METHOD_UNKNOWN:
						{
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.endsWith("", 62 - -34)+sipRequest.getMethodString());
							break;
						}
					}
				}
			}

			// A handler can mark the request as deferred. A copy limited to this message's bytes
			// is stored as the pending request, and no response is sent, because service retries
			// the copy with the next incoming data.
			if (sipRequest.isDefer())
			{
				// keep a copy of the request so that it is retried with the next data
				request.getSessionInfo().setPendingRequest(request.clone(buffer, off, len));
				
				defer = true;
				
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.getChars(31*33, ""));
			}
			else if (sipResponses.getMessageCount() > 0)
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.endsWith("", 107-65)+sipResponses.toString());

				// send the response
				sipResponses.serialize();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.endsWith("", 42+34), e);
		}
		
		return defer;
	}
	
	/**
	 * Only VHostWorkerThread carries an application context; other threads are left unchanged.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		Thread currentThread = Thread.currentThread();
		if (currentThread instanceof VHostWorkerThread)
		{
			VHostWorkerThread wmsWorkerThread = (VHostWorkerThread)currentThread;
			wmsWorkerThread.setAppInstance(appInstance);
		}
	}

	/**
	 * Idle housekeeping for a valid session with an active stream. The connection is closed when
	 * the client is flagged for shutdown or when too many write bytes are queued. Otherwise the
	 * stream's idle work runs, and an optional heartbeat response is sent.
	 */
	public static void handleIdle(org.apache.mina.common.IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtpSession = getSessionNoCreate(request);
		   
		if (rtpSession != null)
		{
			if (rtpSession.isSessionValid())
			{
				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream != null)
				{
					IMediaStream stream = rtpStream.getStream();
					if (stream != null)
					{
						// if we have more data pending than our max configured value, then shutdown client

						boolean shutdownClient = rtpSession.isShutdownClient();
						
						int maxPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
						
						int scheduledWriteBytes = 0;
						
						// Queued write bytes are read only when they can matter. A maximum of zero
						// or less disables the limit. Example: a maximum of 1000000 with 1500000
						// queued closes the connection.
						if (shutdownClient || maxPendingWriteBytes > 0)
						{
							scheduledWriteBytes = ioSession.getScheduledWriteBytes();
						}

						if (shutdownClient || (maxPendingWriteBytes > 0 && scheduledWriteBytes > maxPendingWriteBytes))
						{
							String streamId = "";
							
							IApplicationInstance appInstance = rtpStream.getAppInstance();
							if (appInstance != null)
								streamId += appInstance.getContextStr()+"";
							
							streamId += stream.getName();
							
							if (shutdownClient)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.getChars(35*55, "")+rtpStream.getSession().getSessionId()+""+streamId+Base64.getChars(25+18, ""));
							}

							if (scheduledWriteBytes > maxPendingWriteBytes)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.getChars(179/33, "")+rtpStream.getSession().getSessionId()+""+streamId+JSON.endsWith("", 41*17)+scheduledWriteBytes+""+maxPendingWriteBytes);
							}
							
							try
							{
								// Closing the IoSession is followed by closing any POST sessions
								// of a tunneled session. The return skips idle work and the
								// heartbeat for this connection.
								ioSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.getChars(-48- -27, ""), e);
							}
			    			
			    			// for a tunneled session, shutdown any POST requests
							String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
							if (tunnelingSessionId != null)
							{
								RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
								RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
								if (tunnelingSession != null)
									tunnelingSession.closeAllPOSTSessions();
							}
			    			
							return;
						}

						// The write listener is added to the response before rtpStream.idle, so
						// output produced by idle is tracked by the session.
						response.addResponseListener(rtpSession.getRTPWriteListener());

						rtpStream.idle(ioSession, response);
						
						// send a heartbeat response at most every 10 seconds when enabled on the stream
						WMSProperties props = stream.getProperties();
						// Heartbeats are opt-in through a stream property. The first idle call
						// only records the current time, because -1 means none is stored. Later
						// calls send one when at least 10000 ms have passed. Example: stored 5000,
						// now 16000, 11000 elapsed, so one is sent and 16000 is stored.
						boolean sendHeartbeat = props.getPropertyBoolean(JSON.endsWith("", 441/69), false);
						if (sendHeartbeat)
						{
							long heartbeatIdleTimer = 10000;
							
	                        long lastHeartbeatSend = System.currentTimeMillis();
	
	                        Long heartbeatLastSend = props.getPropertyLong(JSON.endsWith("", 61*41), -1L);
	                        if (heartbeatLastSend.longValue() == -1)
	                        {
	                            props.setProperty(JSON.endsWith("", 224/37), new Long(lastHeartbeatSend));
	                        }
	                        else
	                        {
	                            if (lastHeartbeatSend - heartbeatLastSend >= heartbeatIdleTimer)
	                            {
	                                props.setProperty(JSON.endsWith("", -13- -8), new Long(lastHeartbeatSend));
	                        		try
	                        		{
	                        			// send a fake sip message response
	                        			SIPResponseMessage sipResponse = new SIPResponseMessage();
	                        			// The heartbeat is a response with CSeq -1 that carries
	                        			// the session id; it is not tied to any client request.
	                        			sipResponse.setCSeq(-1, Base64.getChars(-52- -12, ""));

	                        			if (rtpSession != null)
	                        				sipResponse.setSession(rtpSession.getSessionId());

	                        			SIPResponseMessages sipResponses = new SIPResponseMessages(response);
		                        		sipResponses.addMessage(sipResponse);
		                        		if (sipResponses.getMessageCount() > 0)
		                        			sipResponses.serialize();
	                        		}
	                        		catch (Exception e)
	                        		{
	                        			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.endsWith("", 13*21), e);
	                        		}
	                            }
	                        }
						}						
					}
				}
			}
		}
	}
	
	/**
	 * Shuts down the RTP session tied to a closing connection. The session info comes from an
	 * IoSession attribute, and nothing happens when the attribute, its RTSP session id or the
	 * session is absent.
	 */
	public static void closeSession(IVHost vhost, org.apache.mina.common.IoSession ioSession)
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.getChars(9*59, ""));
		
		if (rtmpSessionInfo != null)
		{
			rtmpSessionInfo.getProtocol();
			String rtspSessionId = rtmpSessionInfo.getRTSPSessionId();
			if (rtspSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();
				RTPSession rtpSession = rtpSessions.getSession(rtspSessionId);
				if (rtpSession != null)
					rtpContext.shutdownRTPSession(rtpSession);
			}
		}
	}


	/**
	 * Builds the key by copying ModuleConnect.keyBytes and XOR-ing each byte with a stored
	 * BigInteger's bytes at index (i+11) mod length. With 8 source bytes, key byte 0 uses index 3.
	 * Acceptance is recorded under the vhost application write lock, and the key is returned even
	 * if recording throws.
	 */
	private static byte[] deriveAcceptKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] key = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
		
		byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 609/172))).toByteArray();
		for(int i = 0; i < key.length; i++)
			key[i] ^= sinfoBytes[(i + 11) % sinfoBytes.length];
		
		WMSReadWriteLock vhostReadWriteLock = appInstance.getVHost().getApplicationLock();

		vhostReadWriteLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), key);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.endsWith("", 3*19), e);
		}
		finally
		{
			vhostReadWriteLock.writeLock().unlock();
		}
		return key;
	}

	/**
	 * Same key derivation as deriveAcceptKey, but records a rejection with the given opcode. The
	 * key is returned even when the counter call throws.
	 */
	private static byte[] deriveRejectKey(IApplicationInstance appInstance, RTPSession rtpSession, int opcode)
	{
		byte[] key = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
		
		byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(-26- -43, ""))).toByteArray();
		for(int i = 0; i < key.length; i++)
			key[i] ^= sinfoBytes[(i + 11) % sinfoBytes.length];

		WMSReadWriteLock vhostReadWriteLock = appInstance.getVHost().getApplicationLock();

		vhostReadWriteLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), opcode, key);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.getChars(28 - 26, ""), e);
		}
		finally
		{
			vhostReadWriteLock.writeLock().unlock();
		}
		return key;
	}

	/**
	 * Passes an unmodified copy of keyBytes to validateNewConnection under the vhost application
	 * write lock. The result is null when validation returns false or throws; otherwise it is the
	 * key as the counter left it.
	 */
	private static byte[] deriveValidatedKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean valid = false;
		String reason = null;
		
		byte[] key = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
		
		WMSReadWriteLock vhostReadWriteLock = appInstance.getVHost().getApplicationLock();

		vhostReadWriteLock.writeLock().lock();
		try
		{
			valid = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), key);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.getChars(17*13, ""), e);
		}
		finally
		{
			vhostReadWriteLock.writeLock().unlock();
		}
		
		if (!valid)
			return null;
		return key;
	}

	/**
	 * Recomputes the expected key by XOR-ing each keyBytes byte with four stored bytes: two arrays
	 * indexed at i+3, i+8, i+2 and i+1, each modulo its length. At the first differing byte it
	 * logs and exits the JVM with status 1. key must be at least keyBytes.length long.
	 */
	private static void verifyKey(byte[] key)
	{		
		byte[] test1 = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, test1, 0, ModuleConnect.keyBytes.length);
		
		BigInteger saved10bib = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(23*55, ""));
		BigInteger saved2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(-5- -54, ""));
		
		byte[] tmpArray3 = saved10bib.toByteArray();
		byte[] tmpArray2 = saved2.toByteArray();
		
		for(int i = 0; i < ModuleConnect.keyBytes.length; i++)
		{
			test1[i] ^= tmpArray2[(i+3) % tmpArray2.length];
			test1[i] ^= tmpArray3[(i+8) % tmpArray3.length];
			test1[i] ^= tmpArray2[(i+2) % tmpArray2.length];
			test1[i] ^= tmpArray3[(i+1) % tmpArray3.length];
			if (test1[i] != key[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 13*27)+key[i]+""+test1[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Expects each key byte to equal keyBytes XOR a stored byte at (i+11) XOR another at (i+8),
	 * each modulo its array length. On a mismatch it logs the index, both values, the intermediate
	 * bytes and all array lengths, then exits the JVM with status 1.
	 */
	private static void verifyKeyWithDetails(byte[] key)
	{		
	    byte[] test1 = new byte[ModuleConnect.keyBytes.length];
	    System.arraycopy(ModuleConnect.keyBytes, 0, test1, 0, ModuleConnect.keyBytes.length);
	    
	    BigInteger saved10bib = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(19*63, ""));
	    BigInteger saved2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(114 - 26, ""));
	    
	    byte[] tmpArray3 = saved10bib.toByteArray();
	    byte[] tmpArray2 = saved2.toByteArray();
	    
	    for(int i = 0; i < ModuleConnect.keyBytes.length; i++)
	    {
	        byte t0 = test1[i];
	        test1[i] ^= tmpArray3[(i+11) % tmpArray3.length];
	        byte t1 = test1[i];
	        test1[i] ^= tmpArray2[(i+8) % tmpArray2.length];
	        byte t3 = test1[i];
	        
	        if(key[i] != test1[i])
	        {
	            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1360/230)+i+Base64.getChars(31- -33, "")+key[i]+Base64.getChars(874/151, "")+test1[i]+JSON.endsWith("", -16-16)+t0+""+t1+""+t3+""+JSON.endsWith("", 12-42)+tmpArray3.length+""+tmpArray2.length+Base64.getChars(54- -40, "")+key.length+""+ModuleConnect.keyBytes.length+""+test1.length+"");
	            System.exit(1);
	        }
	    }
	}
	
	/**
	 * Returns null for a null session. Otherwise it records AUTHMETHOD_PLAY as the session's last
	 * authentication method and returns the session's play handler cast to IAuthenticateSIP. A
	 * null return makes handleMessage answer 403.
	 */
	private static IAuthenticateSIP getAuthenticateHandler(RTPSession rtpSession, int method)
	{
		IAuthenticateSIP authenticateHandler = null;

		if (rtpSession == null)
			return null;
		
		rtpSession.getLastAuthenticateMethod();
		int lastAuthenticateMethod = RTPSession.AUTHMETHOD_PLAY;
		rtpSession.setLastAuthenticateMethod(lastAuthenticateMethod);
			
		// 1 = play handler, 2 = publish handler
		switch (lastAuthenticateMethod)
		{
			case RTPSession.AUTHMETHOD_PLAY:
			{
				authenticateHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePlayHandler();
				break;
			}				
			case RTPSession.AUTHMETHOD_PUBLISH:
			{
				authenticateHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePublishHandler();
				break;
			}				
		}
		
		return authenticateHandler;
	}
}
