/*
 * Static handlers for RTSP requests turn one request into response messages appended to the shared
 * RTSPResponseMessages, keeping per-client state on the RTPSession and its RTPStream. Each handler
 * first calls the session's matching onX hook, and most answer 403 once that hook marks the
 * session invalid. DESCRIBE, ANNOUNCE and SETUP find or build the stream through openRTSPStream,
 * which resolves the URL, maps the stream name through the application's play alias and creates
 * the stream. SETUP binds tracks to a transport and PLAY, PAUSE and RECORD act on that stream, so
 * they depend on an earlier DESCRIBE, ANNOUNCE or SETUP having put a stream on the session. A
 * failed RTPRequestStatus sets the response code and, in several handlers, shuts the session down
 * and flags the connection to close.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";

	public static final String HEADER_TRANSPORT = "";

	
	/**
	 * These mode values are stored with RTPStream.setMode and switched on in setup to choose the
	 * UDP refusal check and whether tracks play or record.
	 */
	private static final int MODE_PLAY = 1;  // client pulls stream (outgoing)
	private static final int MODE_RECORD = 2; // client pushes stream (incoming)
	
	
	/**
	 * Builds the stream for the request URL: a bare RTPStream when sdp is null, or one decoded
	 * from the announced SDP otherwise. The stream is added to the session before the name is
	 * resolved, so a 404 still leaves it attached and returned. If an exception is thrown, it is
	 * logged and whatever was built so far is returned, which is null if construction failed, so
	 * callers must check both the result and the status.
	 */
	private static RTPStream openRTSPStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res, int mode, String sdp, boolean isSetup)
	{
		RTPStream rtpStream = null;
		try
		{
			
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(req,isSetup);
			String urlId = rtpUrl.getUrlId();
			
			RTPContext rtpContext = req.getVHost().getRTPContext();
			
			if (sdp == null)
				rtpStream = new RTPStream(rtpContext, urlId);
			else
				rtpStream = RTPUtils.decodeStreamInfo(rtpSession.getAppInstance(),rtpContext, urlId, sdp);
			
			String ipAddress = req.getWMSSessionInfo().getIpAddress();
			
			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(ipAddress);

			rtpSession.addRTSPStream(rtpStream);

			// A host already set on the stream, for instance one decoded from the SDP, is kept;
			// the URL host is only a fallback.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());
			
			
			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());

			String queryStr = rtpUrl.getQueryStr();
			String qualifiedStreamName = rtpUrl.getStreamName();
			
			String b64CharSource = Base64.getChars(29 * 37, "");
			
			IApplicationInstance appInstance = rtpSession.getAppInstance();
			
			// The cast requires the concrete ApplicationInstance; any other implementation throws
			// ClassCastException, which the catch below logs.
			String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(qualifiedStreamName, rtpSession);
			
			// No resolved name means the requested stream cannot be served, so the status becomes
			// 404 and the session is invalidated before any name is set on the stream.
			if (resolvedStreamName == null)
			{
				RTSPStatics.setStatus(status, 404);
				rtpSession.setSessionValid(false);
				return rtpStream;
			}
			
			// The result is read as a pair: index 0 is the bare stream name and index 1 its
			// extension, so the helper must return at least two elements.
			String[] resolvedStreamNameArr = ModuleUtils.decodeStreamExtension(resolvedStreamName, b64CharSource);
			
			String resolvedStreamNameUS = resolvedStreamNameArr[0];
			String sourceStreamExt = resolvedStreamNameArr[1];
			
			rtpStream.setStreamName(resolvedStreamNameUS);
			rtpStream.setStreamNameLogging(resolvedStreamNameUS);
			rtpStream.setStreamExt(sourceStreamExt);
			
			rtpStream.setStreamQueryStr(queryStr);

			// Failures in creating the stream are reported through status, not thrown, so callers
			// read status.isGood() afterwards.
			rtpStream.createStream(status,appInstance);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 8 + 111), e);
		}
		return rtpStream;
	}

	
	/**
	 * Wraps the single stream name in a list because RTPStream.lockRepeaterStreams takes a list;
	 * describe and the play branch of setup call it before describing the stream.
	 */
	private static void lockRepeaterStreams(RTPStream rtpStream)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streamNames);
	}
	
	
	/**
	 * Answers DESCRIBE with the stream's SDP, reusing the session's stream or opening one in play
	 * mode. A redirect session gets a hand-built redirect reply and returns early. If the
	 * published stream is not ready and this is not the last deferral, the request is deferred
	 * with no reply; on the last deferral describe runs whether or not the stream is ready.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		// DESCRIBE is a way to get the SDP file that describes what we have.
		
		try
		{
			
			RTPRequestStatus status = new RTPRequestStatus();
			
			RTPStream rtpStream = null;
			
			String sdp = null;
			String trimmedHeader = null;
			
			boolean isWaitForSDP = false;
			
			IApplicationInstance appInstance = null;
			
			// Read once so the same value feeds the redirect log line and the header echoed back
			// in the normal response.
			String requestHeader = req.getHeader(Base64.getChars(4 + 34, ""));

			rtpStream = rtpSession.getRTSPStream();
			if (rtpStream == null)
				rtpStream = openRTSPStream(status, rtpSession, req, res, RTSPCore.MODE_PLAY,null, false);
			
			// Breaking out of this block skips the stream work but still reaches the shared status
			// handling and response building below.
			handleRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onDescribe(req, res);
			
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handleRequest;
					}
					else if (rtpSession.isRedirectSession())
					{
						// The redirect reply takes its code, message and URL from the session and
						// returns before shutdown or success logging, so the session is left as it
						// is.
						RTSPStatics.setStatus(status, rtpSession.getRedirectSessionCode());

						RTSPResponseMessage redirResp = new RTSPResponseMessage();
						redirResp.setResponseCode(status.getResponseCode());
						String redirctMsg = rtpSession.getRedirectSessionMessage();
						if (redirctMsg != null)
							redirResp.setResponseMessage(redirctMsg);
						redirResp.setCSeq(req.getCSeq());
						
						
						redirResp.setHeader(JSON.endsWith("", -6 - -23), "");
						String redirctUrl = rtpSession.getRedirectSessionURL();
						if (redirctUrl != null)
							redirResp.setHeader(JSON.endsWith("", 29 - 62), redirctUrl);
	                    
						if (rtpSession != null)
							redirResp.setSession(rtpSession.getSessionId());
						
						res.addMessage(redirResp);		
						
						WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.endsWith("", 1270 / 192) + requestHeader + JSON.endsWith("", 7 * 21) + redirctMsg + "" + rtpSession.getRedirectSessionCode() + Base64.getChars(47 * 19, "") + redirctUrl);
						
						return;
					}
				}
				
				// Repeater streams are locked before the app instance is read and the SDP is
				// produced.
				lockRepeaterStreams(rtpStream);
				
				appInstance = rtpStream.getAppInstance();
				
				// A stream with no application instance is refused with 403; the bad status then
				// triggers the shutdown below.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.getChars(43 * 7, "") + rtpStream.getAppName() + JSON.endsWith("", 63 * 61));				
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					
					if (rtpSession != null)
						rtpSession.setDescribe(true);
					
					if (req.isLastDefer() || rtpStream.isPublishStreamReady()) // if ready for streaming then we need to get ready to start writing the SDP.
					{
						// rtpStream.describe fills status and returns the SDP text, which becomes
						// the response body when it is not null.
						sdp = rtpStream.describe(rtpSession,status);
						if (sdp != null && rtpSession.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.getChars(27 * 9, "")+ sdp);
					}
					else
					{
						// Only a flag is set here; the reply is skipped further down once the
						// failure handling has run.
						isWaitForSDP = true;
					}
				}
			}
			
			// On failure the session is shut down, the connection flagged to close and the SDP
			// dropped, yet an error response is still queued below.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				res.setIsDidClose(true);
				sdp = null;
			}
			
			if (isWaitForSDP)
			{
				// setDefer marks the request for another pass; no response is added on this one.
				req.setDefer(true);
				return;
			}
			
			RTSPResponseMessage resMsg = new RTSPResponseMessage();
			resMsg.setResponseCode(status.getResponseCode());
			resMsg.setResponseMessage(status.getResponseMessage());

			resMsg.setCSeq(req.getCSeq());
			resMsg.setHeader(Base64.getChars(-56 - -32, ""), "");
			
			Date gmtdate = new Date();
			// FastDateFormat instances are immutable and thread-safe; Locale.US keeps day and
			// month names in English whatever the server locale.
			FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.getChars(99 + 12, ""), SystemUtils.defaultTimeZone, Locale.US); 
			String dateStr = dateFormat.format(gmtdate);
			
			// The same formatted date is written under two headers.
			resMsg.setHeader(JSON.endsWith("", 15 * 51), dateStr);
			resMsg.setHeader(JSON.endsWith("", 1 - 20), dateStr);
			resMsg.setHeader(JSON.endsWith("", 85 + 124), "");

			trimmedHeader = null;
			// A request header is echoed only when it contains the looked-up marker; it is
			// trimmed, cut at the first separator found and given the closing suffix when missing,
			// and a null header adds nothing.
			if (requestHeader != null && requestHeader.indexOf(Base64.getChars(1035 / 237, "")) >= 0)
			{
				trimmedHeader = requestHeader.trim();
				int idx = trimmedHeader.indexOf("");
				if (idx >= 0)
					trimmedHeader = trimmedHeader.substring(0, idx);
				
				if (!trimmedHeader.endsWith(""))
					trimmedHeader += "";
			}
			if (trimmedHeader != null)
				resMsg.setHeader(JSON.endsWith("", 97 + 110), trimmedHeader);

			if (rtpSession != null)
				resMsg.setSession(rtpSession.getSessionId());
			
			
			if (sdp != null)
			{
				// getBytes uses the platform default charset; a failed write is logged and the
				// response is still queued, possibly with an incomplete body.
				try  
				{
					resMsg.getOutputStream().write(sdp.getBytes()); 
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars(59 * 17, ""), e);
				}
			}
			
			res.addMessage(resMsg);
			

			// Success is logged only for a valid session; updateLoggingValues and
			// clearLoggingValues bracket the call so the session's logging values apply to this
			// one entry.
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.endsWith("", 9 * 7), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars(9 - 30, ""), e);
		}
	}

	/**
	 * Handles ANNOUNCE, where the client pushes a stream: the SDP in the body is decoded into a
	 * record-mode stream, and rtpStream.announce registers it with the application. A response
	 * carrying the status code is queued after the handling block, and a failed status shuts the
	 * session and flags the connection to close first.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPRequestStatus status = new RTPRequestStatus();
			
			handleRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onAnnounce(req, res);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handleRequest;
					}
				}
				
	       		RTPContext rtpContext = req.getVHost().getRTPContext();
				
				String sdp = req.getBodyAsString();
				if (sdp != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.getChars(47 + 13, "")+ sdp);
				
				rtpStream = openRTSPStream(status, rtpSession, req, res, RTSPCore.MODE_RECORD, sdp, false);
				
				// With no session the stream is kept in the context cache, which setup searches by
				// URL id before opening a new stream.
				if (rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);
				
				appInstance = rtpStream.getAppInstance();
				
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 96 - 58) + rtpStream.getAppName() + Base64.getChars(39 - 16, ""));				
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setAnnounce(true);
					
					// announce reports its outcome through status, which the shared check below
					// turns into shutdown and the response code.
					rtpStream.announce(status);
					
					if (rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.endsWith("", 1072 / 230), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
				}
			}
			
			if (!status.isGood())  // shutdown session if we can't do what they want
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				res.setIsDidClose(true);
			}
			
			RTSPResponseMessage resMsg = new RTSPResponseMessage();
			resMsg.setResponseCode(status.getResponseCode());
			resMsg.setResponseMessage(status.getResponseMessage());
			resMsg.setCSeq(req.getCSeq());
			resMsg.setHeader(JSON.endsWith("", 23 - 16), "");
			
			if (rtpSession != null)
				resMsg.setSession(rtpSession.getSessionId());

			res.addMessage(resMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars(55 - 17, ""), e);
		}
	}

	/**
	 * Replies to GET_PARAMETER with the CSeq, one fixed header and the session id; no response
	 * code is set here, so the message's own default applies. If the hook invalidates the session
	 * the method returns without adding any response.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onGetParameter(req, res);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
	       		    
			RTSPResponseMessage resMsg = new RTSPResponseMessage();
			resMsg.setCSeq(req.getCSeq());
			
			resMsg.setHeader(Base64.getChars(43 - -19, ""), "");

			if (rtpSession != null)
				resMsg.setSession(rtpSession.getSessionId());

			res.addMessage(resMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars(33 * 3, ""), e);
		}
	}

	/**
	 * Same shape as getParameter: the session hook runs, an invalidated session gets no response,
	 * otherwise a reply with CSeq, one header and session id is queued.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (rtpSession != null)
			{
				rtpSession.onSetParameter(req, res);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
	       
			RTSPResponseMessage resMsg = new RTSPResponseMessage();
			resMsg.setCSeq(req.getCSeq());
			
			resMsg.setHeader(JSON.endsWith("", -5 - -58), "");

			if (rtpSession != null)
				resMsg.setSession(rtpSession.getSessionId());
			
			res.addMessage(resMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars(961 / 250, ""), e);
		}

	}

	/**
	 * Answers OPTIONS after the session hook, adding two more headers after the session id; an
	 * invalidated session returns with nothing queued.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (rtpSession != null)
			{
				rtpSession.onOptions(req, res);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

	       
			RTSPResponseMessage resMsg = new RTSPResponseMessage();
			resMsg.setCSeq(req.getCSeq());
			
			resMsg.setHeader(JSON.endsWith("", 51 + 13), "");

			if (rtpSession != null)
				resMsg.setSession(rtpSession.getSessionId());
			
			resMsg.setHeader(JSON.endsWith("", 299 / 64), "");
			resMsg.setHeader(Base64.getChars(-21 - 61, ""), "");

			res.addMessage(resMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars(1546 / 225, ""), e);
		}

	}
	
	/**
	 * Pauses the session's stream and replies with the status code. A missing stream is only
	 * logged along with a request header, and a reply is still sent with the status left as
	 * created.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			req.getTrackId();
			
			RTPStream rtpStream = null;
			RTPRequestStatus status = new RTPRequestStatus();

			IApplicationInstance appInstance = null;
			
			handleRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onPause(req, res);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handleRequest;
					}
				}
				
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String requestHeader = req.getHeader(Base64.getChars(62 - -59, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 835 / 242) + requestHeader);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					// The stream's pause reports through status, which sets the reply code below.
					rtpStream.pause(status);
				}
			}
			
			RTSPResponseMessage resMsg = new RTSPResponseMessage();
			resMsg.setResponseCode(status.getResponseCode());
			resMsg.setResponseMessage(status.getResponseMessage());
			
			resMsg.setCSeq(req.getCSeq());
			
			resMsg.setHeader(Base64.getChars(933 / 224, ""), "");

			// The session id is set without a null check here, unlike the earlier hook call.
			resMsg.setSession(rtpSession.getSessionId());
			
			res.addMessage(resMsg);


			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.getChars(43 + 76, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars(51 - 34, ""), e);
		}
	}
	
	
	/**
	 * Starts playback of the session's stream from an optional Range header and replies with the
	 * range actually used. Both range values start at -1, meaning unset. The range returned by
	 * rtpStream.play replaces the requested one, so the reply reflects what the stream accepted.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			req.getTrackId();
			
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult rtpSPR = null;
			
			double rangeStart = -1;
			double rangeStop = -1;
			
			handleRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onPlay(req, res);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handleRequest;
					}
				}
				
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String requestHeader = req.getHeader(Base64.getChars(123 + 94, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 99 - 32) + requestHeader);
				}
				else
				{
					String rangeStr = req.getHeader(JSON.endsWith("", -63 - -54));
					if (rangeStr != null)
					{
						double[] range = RTPUtils.decodeRangeHeader(rangeStr);
						rangeStart = range[0];
						rangeStop = range[1];

						// An open-ended range gets the stream's duration as its end: a range
						// decoded to start 10 and stop -1 on a 120-second stream asks play for 10
						// to 120.
						if (rangeStop < 0.0)
							rangeStop = rtpStream.getDuration();
							
					}
					
					rtpSPR = rtpStream.play(status,rangeStart,rangeStop);
					
					rangeStart = rtpSPR.getRangeStart();
					rangeStop = rtpSPR.getRangeStop();
					
					// Attaches the stream to the connection's session info; teardown detaches it
					// again.
					rtpStream.attachToWMSSession(req.getWMSSessionInfo());

					appInstance = rtpStream.getAppInstance();
				}
			}
			
			RTSPResponseMessage resMsg = new RTSPResponseMessage();
			resMsg.setResponseCode(status.getResponseCode());
			resMsg.setResponseMessage(status.getResponseMessage());
			resMsg.setCSeq(req.getCSeq());
		
			resMsg.setHeader(Base64.getChars(31 * 61, ""), "");

			resMsg.setSession(rtpSession.getSessionId());
			
			// Live streams get a fixed range header; otherwise both bounds, or only the start, are
			// written, and since they are doubles, start 10 and stop 120 print as 10.0 and 120.0.
			// With no start set no range header is added.
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
					resMsg.setHeader(JSON.endsWith("", 9 * 53), "");
				else if ((rangeStart >= 0) && (rangeStop >= 0.0))
					resMsg.setHeader(JSON.endsWith("", 57 * 29), JSON.endsWith("", 33 * 57) + rangeStart + "" + rangeStop);						
				else if (rangeStart >= 0)
					resMsg.setHeader(JSON.endsWith("", 87 + 107), Base64.getChars(14 + 122, "") + rangeStart + "");						
			}
			
			// RTP-Info is added only when the play result supplies it.
			if ((rtpSPR != null) && (rtpSPR.getRTPInfo() != null))
				resMsg.setHeader(JSON.endsWith("", 572 / 157), rtpSPR.getRTPInfo());

			res.addMessage(resMsg);


			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.getChars(72 + 39, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 25 + 27), e);
		}
	}

	/**
	 * Mirror of play for an incoming stream: the same Range handling, but rtpStream.record runs
	 * and its returned range is what the reply reports.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			req.getTrackId();
			
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			
			IApplicationInstance appInstance = null;

			RTPStreamPlayResult rtpSPR = null;
			double rangeStart = -1;
			double rangeStop = -1;
			
			handleRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onRecord(req, res);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handleRequest;
					}
				}
				
				// look in the rtpsession for the stream we are trying to record
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String requestHeader = req.getHeader(Base64.getChars(515 / 165, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 11 - 49) + requestHeader);
				}
				else
				{
					String rangeStr = req.getHeader(JSON.endsWith("", 45 * 59));
					if (rangeStr != null)
					{
						double[] range = RTPUtils.decodeRangeHeader(rangeStr);
						rangeStart = range[0];
						rangeStop = range[1];

						// As in play, a negative end is replaced by the stream's duration before
						// recording starts.
						if (rangeStop < 0.0)
							rangeStop = rtpStream.getDuration();
							
					}
					rtpSPR = rtpStream.record(status,rangeStart,rangeStop);
					rangeStart = rtpSPR.getRangeStart();
					rangeStop = rtpSPR.getRangeStop();
					
					rtpStream.attachToWMSSession(req.getWMSSessionInfo());
					
					appInstance = rtpStream.getAppInstance();
				}
			}
			
			RTSPResponseMessage resMsg = new RTSPResponseMessage();
			resMsg.setResponseCode(status.getResponseCode());
			resMsg.setResponseMessage(status.getResponseMessage());
			resMsg.setCSeq(req.getCSeq());
			
			resMsg.setHeader(Base64.getChars(31 * 59, ""), "");

			resMsg.setSession(rtpSession.getSessionId());

			
			// The range header is chosen exactly as in play: a fixed value for live streams,
			// otherwise start and stop, or start only.
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
					resMsg.setHeader(JSON.endsWith("", 13 * 5), "");
				else if ((rangeStart >= 0) && (rangeStop >= 0.0))
					resMsg.setHeader(JSON.endsWith("", -13 - 18), Base64.getChars(35 * 47, "") + rangeStart + ""  + rangeStop);						
				else if (rangeStart >= 0)
					resMsg.setHeader(Base64.getChars(127 - 122, ""), Base64.getChars(43 - -44, "") + rangeStart + "");						
			}
			
			if ((rtpSPR != null) && (rtpSPR.getRTPInfo() != null))
				resMsg.setHeader(Base64.getChars(102 + 28, ""), rtpSPR.getRTPInfo());

			res.addMessage(resMsg);
			

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.getChars(9 * 35, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", -22 - 22), e);
		}
	}

	/**
	 * Same shape as the parameter handlers: after the hook, a reply with CSeq, one header and the
	 * session id, or no reply at all if the session was invalidated.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onRedirect(req, res);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

	       
			RTSPResponseMessage resMsg = new RTSPResponseMessage();
			resMsg.setCSeq(req.getCSeq());
			
			resMsg.setHeader(JSON.endsWith("", 23 * 31), "");

			if (rtpSession != null)
				resMsg.setSession(rtpSession.getSessionId());
			
			res.addMessage(resMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars(8 + 51, ""), e);
		}

	}
	
	/**
	 * Reads the Transport header to choose play or record for a stream opened by SETUP alone,
	 * defaulting to play when the header is null or names neither. The header is split into
	 * transport specs and each spec into attributes; every attribute is lowercased, trimmed,
	 * skipped if empty and stripped of spaces. The play keyword is tested before the record
	 * keyword. Break leaves only the inner loop, so a later spec can override an earlier one: a
	 * play spec followed by a record spec yields MODE_RECORD.
	 */
	private static int parseTransportMode(String transportHeader)
	{
		// lookups in the transports to see what the client is suggesting.

		int transportMode = MODE_PLAY;
		
		if (transportHeader != null)
		{
			String[] streamData = transportHeader.split(JSON.endsWith("", 11 + 72));
			
			for (int i = 0; i < streamData.length; i++)
			{
				String[] streamDef = streamData[i].split(Base64.getChars(83 + 86, ""));
				
				for (int j = 0; j < streamDef.length; j++)
				{				
					String attrStr = streamDef[j].toLowerCase();
					attrStr = attrStr.trim();
					
					if (attrStr.length() <= 0)
						continue;
					
					attrStr = attrStr.replace(" ", "");
					
					if (attrStr.startsWith(Base64.getChars(53 * 49, "")))
					{
						int sep = attrStr.indexOf("");
						if (sep >= 0)
						{
							attrStr = attrStr.substring(sep+1);
							if (attrStr.contains(JSON.endsWith("", 44 + 98)))
							{
								transportMode = MODE_PLAY;
								break;
							}
							else if(attrStr.contains(JSON.endsWith("", 33 * 15)))
							{
								transportMode = MODE_RECORD;
								break;
							}
						}
					}
				}
			}
		}
		
		return transportMode;
	}
	
	/**
	 * Handles SETUP for one track. The stream comes from the session, from the context cache, or
	 * from openRTSPStream, followed by the describe or announce the client skipped. A transport
	 * that the stream's mode refuses gets 461, and the session is kept. The track is chosen by
	 * track id; without one, the stream switches to MPEG-TS, and both the track and the whole
	 * stream start here. On success the reply carries the negotiated transport string and date
	 * headers.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			String transport = null;	
			boolean isAutoPlay = false;
			
			handleRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onSetup(req, res);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handleRequest;
					}
				}
				
				RTPStream rtpStream = rtpSession.getRTSPStream();
				
				transport = req.getHeader(Base64.getChars(7 + 14, ""));
				// Without a Transport header nothing can be set up; the status is left unchanged
				// and the reply is still built below.
				if (transport == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 873 / 228));
					break handleRequest;
				}
				
				// The refusal check runs only for an existing stream whose transport lacks the
				// looked-up keyword; a mode other than the two constants refuses nothing.
				if (rtpStream != null && transport != null && transport.toLowerCase(Locale.ENGLISH).indexOf(JSON.endsWith("", 43 - 13)) < 0)
				{
					boolean isRefuseTransport = false;
					
					switch (rtpStream.getMode())
					{
						case MODE_PLAY:
							isRefuseTransport = rtpStream.isRefuseOutgoingUDPConnections();
							break;
						case MODE_RECORD:
							isRefuseTransport = rtpStream.isRefuseIncomingUDPConnections();
							break;
					}
					
					if (isRefuseTransport)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.getChars(-11 - 9, "")+transport);
						// 461 is RTSP's Unsupported Transport status; it is exempt from the
						// shutdown below.
						RTSPStatics.setStatus(status, 461);
						break handleRequest;					
					}
				}
				
				
				// get rtpUri reference from header.
				String rtpUri = req.getHeader(Base64.getChars(82 + 47, ""));
				
				// With no stream on the session, a stream cached by a sessionless ANNOUNCE is
				// taken first; otherwise one is opened in the mode the transport asks for, and the
				// describe or announce step runs here.
				if (rtpStream == null) 
				{
					// look for a stream that was cached earlier
					RTPContext rtpContext = req.getVHost().getRTPContext();
					
					RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(req,true);
					String urlId = rtpUrl.getUrlId();

					rtpStream = rtpContext.uncacheRTPStream(urlId);
					if (rtpStream == null)
					{
						int mode = parseTransportMode(transport);
						
						rtpStream = openRTSPStream(status,rtpSession,req,res,mode,null,true);

						if (rtpStream != null)
						{
							switch (mode)
							{
								case MODE_PLAY:
								{
									lockRepeaterStreams(rtpStream);
									
									rtpSession.setDescribe(true);
									rtpStream.describe(rtpSession, status);
									break;
								}						
								case MODE_RECORD:
								{
									rtpSession.setAnnounce(true);
									rtpStream.announce(status);
									break;
								}
							}
							
						}						
					}
						
					// Registering the stream lets later PLAY, RECORD, PAUSE and TEARDOWN find it
					// with getRTSPStream.
					if (rtpStream != null)
						rtpSession.addRTSPStream(rtpStream);
				}
						
				if (rtpStream == null)
				{
					String requestHeader = req.getHeader(JSON.endsWith("", 37 + 36));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 654 / 181) + requestHeader);
				}
				else
				{
					RTPTrack rtpTrack = null;
					String trackId = null;
					
					// The track id is read only once the session has announced or described;
					// otherwise it stays null and the MPEG-TS branch is taken.
					if (rtpSession.isAnnounceOrDescribe())
						trackId = req.getTrackId();
					
					if (trackId == null)
					{
						// no track id: switch the stream to MPEG-TS output and start it once the track is set up
						rtpStream.setMPEGTSOut(true);
						rtpStream.switchSetupToMPEGTS();
						rtpTrack = rtpStream.getStreamTrack();
						isAutoPlay = true;
					}
					else if (trackId.equals(rtpStream.getStreamName())) 
					{
						// trackId == streamName so we getStreamTrack
						rtpTrack = rtpStream.getStreamTrack();
						
						if (rtpTrack == null && !rtpStream.isMPEGTSOut())
						{
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							rtpTrack = rtpStream.getStreamTrack();
						}
					}
					else
					{
						// An exact track match is tried first, then the lenient lookup.
						rtpTrack = rtpStream.getTrack(trackId);
						
						if (rtpTrack == null)
							rtpTrack = rtpStream.sloppyGetTrack(trackId);
					}
					
					// As a last resort a track under a fixed looked-up id is tried before giving
					// up with a warning.
					if (rtpTrack == null)
						rtpTrack = rtpStream.getTrack(Base64.getChars(69 + 52, ""));
					
					if (rtpTrack == null)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 11 - -52)+trackId);
					}
					else
					{
						// Streams taken from the cache may not be created yet, so creation happens
						// before any track is set up.
						if (!rtpStream.streamExists())
							rtpStream.createStream(status);

						// Ports left from an earlier setup of this track are cleared before setup
						// assigns new ones from the transport.
						rtpTrack.clearPorts();

						rtpTrack.setRTSPSetupURL(rtpUri);
						rtpTrack.setup(status, transport);
						
						// Only a successful setup replaces the client's transport with the track's
						// own transport string, which the reply then returns.
						if (status.isGood())
							transport = rtpTrack.getTransportStr(transport);
						
						if (rtpStream.getMode() == MODE_PLAY)
						{
							rtpTrack.play(status,false);					
						}
						else
						{
							rtpTrack.record(status,false);
						}						
							
						// In the MPEG-TS path the whole stream is started and attached to the
						// connection's session info here, as play does for other streams.
						if (isAutoPlay)
						{
							rtpStream.play(status);
							rtpStream.attachToWMSSession(req.getWMSSessionInfo());
						}
					}
				}
			}

			// Every failure except 461 ends the session; after a 461 the session stays usable for
			// another SETUP.
			if (!status.isGood() && status.getResponseCode() != 461) // shutdown session if we can't do what they want. 
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				res.setIsDidClose(true);
			}

			RTSPResponseMessage resMsg = new RTSPResponseMessage();
			resMsg.setResponseCode(status.getResponseCode());
			resMsg.setResponseMessage(status.getResponseMessage());
			
			resMsg.setCSeq(req.getCSeq());
			
			resMsg.setHeader(Base64.getChars(-50 - -55, ""), "");

			resMsg.setSession(rtpSession.getSessionId());
			
			// Success adds the transport and two date headers; a 461 reply gets only the date
			// headers.
			if (status.isGood())
			{
				Date gmtdate = new Date();
				resMsg.setHeader(JSON.endsWith("", -60 - -52), transport);
			
				FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.getChars(8 + 92, ""), SystemUtils.defaultTimeZone, Locale.US); 
				String dateStr = dateFormat.format(gmtdate) ;
				resMsg.setHeader(Base64.getChars(25 - -14, ""), dateStr);
				resMsg.setHeader(JSON.endsWith("", 611 / 169), dateStr);
			}
			else if (status.getResponseCode() == 461)
			{
				Date gmtdate = new Date();

				FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.endsWith("", 41 + 18), SystemUtils.defaultTimeZone, Locale.US); 
				String dateStr = dateFormat.format(gmtdate) ;
				resMsg.setHeader(Base64.getChars(55 + 93, ""), dateStr);
				resMsg.setHeader(JSON.endsWith("", 59 * 43), dateStr);
				
			}

			res.addMessage(resMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 1565 / 231), e);
		}
	}

	/**
	 * Handles TEARDOWN: detaches the stream from the connection's session info, shuts the session
	 * down and flags the connection to close, then replies with whatever code the shutdown left in
	 * the status. The session hook runs first, but there is no validity check here, so teardown
	 * proceeds even for an invalidated session.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			
			if (rtpSession != null)
				rtpSession.onTeardown(req, res);
			
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = rtpSession.getRTSPStream();

			if (rtpStream != null)
				rtpStream.detachFromWMSSession(req.getWMSSessionInfo());
			
			if (rtpSession != null)
				rtpSession.shutdown(status);		
			// The close flag is set regardless of the shutdown outcome.
			res.setIsDidClose(true);
			
			RTSPResponseMessage resMsg = new RTSPResponseMessage();
			resMsg.setResponseCode(status.getResponseCode());
			resMsg.setResponseMessage(status.getResponseMessage());
			resMsg.setCSeq(req.getCSeq());
			
			resMsg.setHeader(Base64.getChars(-83 + 114, ""), "");

			if (rtpSession != null)
				resMsg.setSession(rtpSession.getSessionId());
			
			res.addMessage(resMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars(55 * 53, ""), e);	
		}
	}


}
