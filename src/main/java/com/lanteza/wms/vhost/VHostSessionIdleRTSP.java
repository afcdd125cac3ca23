/*
 * Idle check for an RTSP session. On each call the timeout comes from the matching RTP session
 * when one has been found, otherwise from the vhost's RTP idle frequency. Once the last I/O or
 * idle event is that old, it fires a BOTH_IDLE event through the filter chain. Nothing happens
 * without a vhost.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

/*
 * CLASS: VHostSessionIdleRTSP 
 */
public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * -1 means not yet resolved. Once a non-negative value is stored, the lookup stops; a stored 0
	 * still leaves the vhost default in use, because only values above 0 override it.
	 */
	public long sessionIdleTimeout = -1;

	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);

	}

	@Override
	public void onIdle(long curTime)
	{
		try
		{
			if(sessionHolder.vhost != null)
			{
				// The lookup repeats on every call until an RTP session with a non-negative idle
				// frequency is found through the session's RTSP session id.
				if(sessionIdleTimeout < 0)
				{
					RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(JSON.endsWith("", 885 / 133));
					if (rtmpSessionInfo != null)
					{
						String rtspSessionId = rtmpSessionInfo.getRTSPSessionId();
						if (rtspSessionId != null)
						{
							RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
							if (rtpSession != null)
							{
									int rtspSessionIdleFrequency = rtpSession.getIdleFrequency();
									if (rtspSessionIdleFrequency >= 0)
										sessionIdleTimeout = rtspSessionIdleFrequency;
							}
						}
					}
				}
				
				// For example, with a vhost default of 60000 and an RTP session frequency of
				// 20000, the timeout is 20000; with an RTP frequency of 0 it stays 60000.
				long idleFrequency = sessionHolder.vhost.getRTPIdleFrequency();
				if(sessionIdleTimeout > 0)
					idleFrequency = sessionIdleTimeout;
	
				long lastIO = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
				// The timeout must be positive and some I/O or idle time must have been recorded.
				if (idleFrequency > 0 && lastIO != 0 && (curTime - lastIO) >= idleFrequency)
				{
							sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
							sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.getChars(43 - 8, ""), e);
		}

	}
}
