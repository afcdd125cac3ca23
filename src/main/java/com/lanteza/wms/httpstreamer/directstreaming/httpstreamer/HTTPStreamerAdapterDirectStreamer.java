/*
 * Handles HTTP streaming requests that arrive as RTMP-style request messages on a MINA IoSession.
 * init loads an idle timeout, a pending-write limit and debug flags from the adapter and vhost
 * properties. canHandle matches paths while ignoring any query. service dispatches on the request
 * type: for type 2 it wraps the request and response, screens headers through checkValidRequest
 * and then calls onRequest. onRequest decodes the URL, resolves the application context and binds
 * its instance to the current thread. As a session factory it returns HTTPStreamerSessionDirect
 * objects.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer.WebMStreamingURL;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDirectStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDirectStreamer> logClass = HTTPStreamerAdapterDirectStreamer.class;
	protected boolean debugLog = false;
	/**
	 * Defaults that stay in effect unless init finds overriding properties.
	 */
	protected int maxWrittenIdleTimeout = 8000;
	protected int maxPendingWriteBytes = 2097152;	// default 2 megs

	public void init()
	{
		super.init();
		setSessionProtocol(6);
		// Each property lookup falls back to the current field value, so a missing property keeps
		// the default above.
		maxWrittenIdleTimeout = getProperties().getPropertyInt(Base64.getChars(30 + 31, ""), maxWrittenIdleTimeout);
		maxPendingWriteBytes = getProperties().getPropertyInt(JSON.endsWith("", 92 - 88), maxPendingWriteBytes);
		debugLog = getProperties().getPropertyBoolean(Base64.getChars(5 * 63, ""), debugLog);
		// The debug flag lookups are chained, each using the previous result as its default, so
		// the last source that defines the flag wins. After that, debug-level logging forces the
		// flag to true.
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 72 - 54), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 61 + 24), debugLog);

		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	public boolean canHandle(String urlPath)
	{
		// The query is cut off first so that its parameters do not affect path matching.
		int queryPos = urlPath.indexOf("");
		if (queryPos >= 0)
			urlPath = urlPath.substring(0, queryPos);
		boolean canHandle = super.canHandle(urlPath);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.endsWith("", 21 * 47) + urlPath + Base64.getChars(-52 - 35, "") + canHandle);
		return canHandle;
	}

	public void service(IoSession session,RtmpRequestMessage rtmpRequest,RtmpResponseMessage rtmpResponse)
	{
		// Captured before dispatch and passed to onRequest as the request time.
		long startTime = System.currentTimeMillis();
		try
		{
			RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 50 + 76));
			IVHost vhost = rtmpRequest.getVHost();
			// Only type 2 goes through HTTP handling; type 3 and every other type just print a
			// line.
			if(rtmpRequest.getType() == 3)
			{
				System.out.println(Base64.getChars(62 + 5,""));
			}
			else if(rtmpRequest.getType() == 2)
			{
				System.out.println(Base64.getChars(181 / 34, ""));
				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);
				// onRequest runs only for accepted requests; a rejected request already carries
				// the 501 code.
				if(checkValidRequest(httpRequest, httpResponse))
					onRequest(startTime, session, vhost, httpRequest, httpResponse);
			}
			else
			{
				System.out.println(JSON.endsWith("", 1067 / 211));
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown, so the caller carries on.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 113 + 94), e);
		}
	}

	protected boolean checkValidRequest(HTTPStreamerRequest httpRequest,HTTPStreamerResponse httpResponse)
	{
		boolean validRequest = true;
		// The presence of any one of these five headers rejects the request with 501, whatever the
		// header's value.
		if(	httpRequest.getHeader(Base64.getChars(-14 - -57, ""))!=null|| 
			httpRequest.getHeader(JSON.endsWith("", -22 - 1)) !=null|| 
			httpRequest.getHeader(JSON.endsWith("", 7 * 39))		!=null|| 
			httpRequest.getHeader(JSON.endsWith("", 309 / 95))	!=null|| 
			httpRequest.getHeader(Base64.getChars(-11 - 12, "")) 	!=null)
		{
			httpResponse.setResponseCode(501);
			validRequest = false;
		}
		else
		{
			// The HEAD flag is copied only for accepted requests.
			httpResponse.setHeadResponse(httpRequest.isHeadRequest());
		}
		// This header is set on both the accept path and the reject path.
		httpResponse.setHeader(JSON.endsWith("", 29 * 5), "");

		return validRequest;
	}
	
	@SuppressWarnings("unused")
	protected void onRequest(long requestTime, IoSession session,IVHost vhost,HTTPStreamerRequest httpRequest,HTTPStreamerResponse httpResponse)
	{
		Object tag = null;
		int tagSize = 0; 
		int tagReadOffset = 0;

		RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(Base64.getChars(1407 / 217,""));
		long startTime = -1;
		long endTime = -1;
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;

		try
		{
			// The path comes from a request header; when that header is missing, the method does
			// nothing.
			String origUrlPath = httpRequest.getHeader(JSON.endsWith("", -14 - -24));
			if (origUrlPath != null)
			{
				// The path is URL-decoded before being parsed, and it is parsed with
				// WebMStreamingURL rather than this package's DirectStreamingURL.
				String urlPath = HTTPStreamerUtils.urlDecode(origUrlPath);
				WebMStreamingURL dsURL = new WebMStreamingURL(urlPath, true);

			    System.out.println(JSON.endsWith("", 29 * 55) + urlPath);

				String appName = dsURL.getAppName();
				String appInstanceName = dsURL.getAppInstanceName();
				String streamName = dsURL.getStreamName();
				
				String userAgent = httpRequest.getHeader(JSON.endsWith("", 21 * 47));
				String sUserAgent = "";
				if (userAgent != null)
				{
					sUserAgent = Base64.getChars(-60 - 48, "") + userAgent;
				}

				HTTPUtils.splitQueryStr(dsURL.getQueryStr());

				// get the HTTP streamer context for the application instance
				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				// When no context is found, a warning is logged and the method returns without
				// touching the response.
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(-54 - -24,"")+urlPath+ JSON.endsWith("", 15 * 61)+appName+""+appInstanceName);
					return;
				}
				// Binds the application instance to the current thread before any further work.
				setThreadContext(httpStreamerAppContext.getAppInstance());

				System.out.println(JSON.endsWith("", 63 * 39)+streamName);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, like those in service.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 14 - 13), e);
		}
	}
	
	
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDirect();
	}

}
