/*
 * Joins several incoming request connections to one response connection under a shared tunneling
 * id. handleMessage gathers base64 bytes arriving on any request connection and buffers incomplete
 * fragments per connection. It decodes one complete message at a time and hands it to
 * RTSPRequestAdapter.decodeMessage as if it had arrived on the response connection. All mutable
 * state is guarded by one lock object, which getLock exposes so the static helper can read under
 * the same monitor. Incoming data is dropped until setResponseSession has been called;
 * closeSessionGET, closeSessionPOST, closeAllPOSTSessions and shutdown tear down the two sides
 * separately.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * State for one request connection: the connection itself, and the encoded bytes that have not
	 * yet formed a complete message. Those bytes are carried into the next handleMessage call for
	 * the same connection.
	 */
	class RequestSession
	{
		IoSession session = null;
		byte pendingData[] = null;
		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}

	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	private String rtspSessionId = null;
	private IoSession responseSession = null;
	/**
	 * Keyed by the request IoSession, so each connection keeps its own pendingData and fragments
	 * from different connections are never joined.
	 */
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the response connection and records wall-clock
	 * milliseconds.
	 */
	private long closeTime = -1;

	/**
	 * Follows the session-info attribute to the tunneling id, then asks the vhost's RTP context
	 * for the tunnel. It returns null as soon as any link in that chain is missing.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession rtspSession)
	{
		IoSession responseSession = null;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)rtspSession.getAttribute(Base64.getChars(-46 - 49,"" ));
		if (rtmpSessionInfo != null)
		{
			String tunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
			if (tunnelingSessionId != null)
			{
				RTSPTunnelingSession session = vhost.getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
				if (session != null)
				{
					synchronized(session.getLock())
					{
						responseSession = session.getResponseSession();
					}
				}
			}
		}
		return responseSession;
	}

	/**
	 * The key is the peer IP text followed by one header value from the request. It is null
	 * whenever that header is absent or the header block cannot be parsed.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession rtspSession, RtmpRequestMessage requestMessage)
	{
		String ipSignature=Base64.getChars(-27 + 47,""), sessionId=null;

		SocketAddress address = rtspSession.getRemoteAddress();
		if (address instanceof InetSocketAddress)
		{
			ipSignature = ((InetSocketAddress)address).getAddress().toString().replace("","");
		}

		byte[] rbytes = requestMessage.getBody().array();
		if (rbytes != null)
    	{
            int []info = RTSPRequestMessage.quickParseHeader(rbytes, 0, rbytes.length);
            // info[0] is used as the header length for the full parse. A null result or a zero
            // value leaves sessionId null.
            if (info != null && info[0] > 0)
            {
    			Map<String, String> headerMap = RTSPRequestMessage.fullParseHeader(rbytes, 0, info[0]);
    			if (headerMap != null)
    			{
					String v = headerMap.get(JSON.endsWith("",21 - 25));
	                if (v != null)
	                	sessionId = v;
    			}
            }
    	}

		return sessionId == null ? null : ipSignature + "" + sessionId;
	}

	public RTSPTunnelingSession(RTPContext rtpContext, String tunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.tunnelingSessionId = tunnelingSessionId;
	}

	public Object getLock()
	{
		return lock;
	}

	public IoSession getResponseSession()
	{
		synchronized(lock)
		{
			return responseSession;
		}
	}

	public void setResponseSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(null).info(JSON.endsWith("",579 / 127)+tunnelingSessionId+"");
		synchronized(lock)
		{
			this.responseSession = session;
		}
	}

	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}

	public String getRTSPTunnelingSessionId()
	{
		synchronized(lock)
		{
			return tunnelingSessionId;
		}
	}

	public void handleMessage(IoSession rtspSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean retry)
	{
		synchronized(lock)
		{
			// The first message on a connection registers it, so closeSessionPOST can find it
			// later.
			RequestSession session = requestSessions.get(rtspSession);
			if (session == null)
			{
				session = new RequestSession(rtspSession);
				requestSessions.put(rtspSession, session);
				WMSLoggerFactory.getLogger(null).info(Base64.getChars(564 / 183,"")+tunnelingSessionId+"");
			}

			// Without a response connection nothing is decoded or buffered, and this message's
			// bytes are lost.
			if (responseSession != null)
			{
				byte[] rbytes = requestMessage.getBody().array();
				int contentLength = requestMessage.getContentLength();
				int bodyoffset = 0;
		        // On retry the body array still starts with the header. With contentLength 120 and
		        // a 40-byte header, 80 body bytes are read from offset 40.
		        if (retry)
		        {
		            int []info = RTSPRequestMessage.quickParseHeader(rbytes, 0, rbytes.length);
		            if (info != null)
		            {
		            	bodyoffset = info[0];
		            	contentLength -= bodyoffset;
		            }
		        }

				// A negative length means the header ran past the declared content, so the message
				// is abandoned.
				if (contentLength < 0)
					return;

				// prepend data left over from the previous request
				if (session.pendingData != null)
				{
					// With 3 pending bytes and 10 new ones, the 13 joined bytes are processed as
					// one run starting at offset 0.
					byte[] nbytes = new byte[ session.pendingData.length + contentLength ];
					int offset = 0;
					System.arraycopy(session.pendingData, 0, nbytes, offset, session.pendingData.length);
					offset += session.pendingData.length;
					System.arraycopy(rbytes, bodyoffset, nbytes, offset, contentLength);
					offset += contentLength;
					contentLength = offset;
					rbytes = nbytes;
					bodyoffset = 0;
					session.pendingData = null;
				}

				if (contentLength > 0)
				{
					// only whole base64 quads can be decoded
					int decodeLength = contentLength-contentLength%4;
					// With 13 bytes, decodeLength is 12 and the last byte is not decoded here. It
					// is kept later through pendingData.
					if (decodeLength > 0)
					{
						byte[] bytes = null;
						try
						{
							// On failure bytes stays null, nothing is buffered, and the undecoded
							// input is dropped.
							bytes = Base64.decode(new String(rbytes, bodyoffset, decodeLength));
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("",108 - 73)+tunnelingSessionId+JSON.endsWith("",13 * 51),e);
						}

						if (bytes != null)
						{
							int bytesLength = bytes.length;
							boolean valid = false;
				            int []info = RTSPRequestMessage.quickParseHeader(bytes, 0, bytesLength);
				            // info[0] and info[1] are taken as header and body lengths. The
				            // decoded bytes count as valid only when they hold a whole message,
				            // and bytesLength is trimmed to exactly that message.
				            if (info != null && bytesLength >= info[0]+info[1])
				            {
				            	valid = true;
				            	bytesLength = info[0]+info[1];
				            }

				            // Incomplete message: every raw encoded byte of this run, including
				            // the undecoded tail, is kept to retry once more data arrives.
				            if (!valid)
				            {
				    			System.out.println(Base64.getChars(25 - -25,"")+contentLength);
								session.pendingData = new byte[contentLength];
								System.arraycopy(rbytes, bodyoffset, session.pendingData, 0, session.pendingData.length);
				            }
				            else
				            {
								// encoded length of the complete message; the rest is kept for the next request
								int decodedContentLength = (bytesLength/3)<<2;
								// Traced with a 100-byte message: 100/3 is 33, shifted gives 132,
								// and the remainder 1 adds 4, giving 136 encoded bytes consumed.
								if ((bytesLength%3)>0)
									decodedContentLength += 4;
				    			// Only encoded bytes past the message are kept. Only one message
				    			// is sent on per call, even if the kept bytes already hold
				    			// another; it waits for the next call.
				    			if (decodedContentLength < contentLength)
				    			{
				    				session.pendingData = new byte[contentLength-decodedContentLength];
				    				System.arraycopy(rbytes, bodyoffset + decodedContentLength, session.pendingData, 0, session.pendingData.length);
				    			}

								try
								{
									IVHost vhost = rtpContext.getVHost();
									// The tunneled request carries the response connection's
									// session info, so decodeMessage treats it as traffic on that
									// connection.
									RtmpSessionInfo tunnelingSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(Base64.getChars(6 + 39,""));

									RtmpRequestMessage tunnelingRequestMessage = new RtmpRequestMessage(tunnelingSessionInfo, vhost.getName(), 34, false);
									tunnelingRequestMessage.setVHost(vhost);
									tunnelingRequestMessage.setBody(ByteBuffer.wrap(bytes, 0, bytesLength));

									RTSPRequestAdapter.decodeMessage(responseSession, tunnelingRequestMessage, responseMessage);

				    	    		String rtspSessionId = tunnelingSessionInfo.getRTSPSessionId();
				    	    		// Only the first RTSP session id seen is kept. closeSessionGET
				    	    		// later uses it to find the RTP session to shut down.
				    	    		if (this.rtspSessionId == null && rtspSessionId != null)
				    	    		{
				    	    			this.rtspSessionId = rtspSessionId;
				    	    		}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).warn(Base64.getChars(63 * 59,"")+tunnelingSessionId+Base64.getChars(33 * 31,""),e);
								}
				            }
						}
					}
					else
					{
						// too short for a quad: keep it for the next request
						session.pendingData = new byte[contentLength];
						System.arraycopy(rbytes, bodyoffset, session.pendingData, 0, contentLength);
					}
				}
			}
		}
	}

	/**
	 * Forwards idle handling to the response connection while holding the lock. It does nothing
	 * when no response connection is set.
	 */
	public void handleIdle(IoSession rtspSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		synchronized(lock)
		{
			if (responseSession != null)
			{
				RTSPRequestAdapter.handleIdle(responseSession, requestMessage, responseMessage);
			}
		}
	}

	public long getCloseTime()
	{
		synchronized(lock)
		{
			return closeTime;
		}
	}

	public void closeSessionGET(IVHost vhost, IoSession rtspSession)
	{
		boolean isResult = false;
		RTPSessions sessions = null;
		RTPSession rtpSession = null;
		synchronized(lock)
		{
			// Reference comparison: only the currently attached response connection detaches the
			// tunnel, so a stale connection closing has no effect.
			if (responseSession == rtspSession)
			{
				if (rtspSessionId != null)
				{
					sessions = rtpContext.getSessions();
					rtpSession = sessions.getSession(rtspSessionId);
				}
				responseSession = null;
				closeTime = System.currentTimeMillis();
				isResult = true;
			}
		}

		// The RTP shutdown runs after the lock is released, using the values captured inside it.
		try
		{
			if (sessions != null && rtpSession != null && rtpSession.isConnected())
				rtpContext.shutdownRTPSession(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",60 + 58)+tunnelingSessionId+JSON.endsWith("",9 * 55),e);
		}

		WMSLoggerFactory.getLogger(null).info(Base64.getChars(20 - -6,"")+tunnelingSessionId+JSON.endsWith("",-65 - 62)+isResult);
	}

	/**
	 * Dropping the entry also discards that connection's buffered bytes. The log reports whether
	 * the connection was known.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession rtspSession)
	{
		RequestSession session = null;
		synchronized(lock)
		{
			session = requestSessions.remove(rtspSession);
		}

		WMSLoggerFactory.getLogger(null).info(Base64.getChars(17 - 4,"")+tunnelingSessionId+JSON.endsWith("",50 + 97)+(session != null));
	}

	public void closeAllPOSTSessions()
	{
		// A snapshot is taken under the lock so that close() runs without holding it. The map
		// itself is not changed here.
		List<RequestSession> sessions = new ArrayList<RequestSession>();
		synchronized(lock)
		{
			sessions.addAll(requestSessions.values());
		}

		Iterator<RequestSession> iter = sessions.iterator();
		while (iter.hasNext())
		{
			RequestSession session = iter.next();

			try
			{
				session.session.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars(47 - 9,"")+tunnelingSessionId+Base64.getChars(1116 / 220,""),e);
			}
		}
	}

	/**
	 * Forgets both sides without closing any connection and without setting closeTime.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
		WMSLoggerFactory.getLogger(null).info(JSON.endsWith("",57 + 86)+tunnelingSessionId+"");
	}

}
