/*
 * Idle check for an HTTP session. When the vhost's keep-alive timeout is positive and the time
 * since the later of the last I/O and the last idle event reaches it, this raises the session's
 * idle count and fires a BOTH_IDLE event down the MINA filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

/*
 * CLASS: VHostSessionIdleHTTP 
 */
public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long curTime)
	{
		try
		{
			long httpIdleFrequency = sessionHolder.vhost.getKeepAliveTimeout();		
			// Counting from the later of the two times restarts the wait after each idle event.
			// For example, with a timeout of 30000 and last I/O at 1000, a check at 31000 fires.
			long lastIO = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A zero lastIO means the session has no recorded time yet, and a timeout of zero or
			// less turns the check off.
			if (httpIdleFrequency > 0 && lastIO != 0 && (curTime - lastIO) >= httpIdleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.getChars(-3 - -6, ""), e);
		}

	}
}
