/*
 * Idle check for an RTMP session. When the client's idle frequency has passed since the later of
 * the last I/O and the last idle event, it calls the client's doIdle directly instead of firing a
 * filter-chain event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

/*
 * CLASS: VHostSessionIdleRTMP 
 */
public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long curTime)
	{
		try
		{
			long idleFrequency = sessionHolder.client.getIdleFrequency();
			long lastIO = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// For example, with a frequency of 2000 and lastIO at 10000, a check at 11999 does
			// nothing and one at 12000 calls doIdle.
			if (idleFrequency > 0 && lastIO != 0 && (curTime - lastIO) >= idleFrequency)
				sessionHolder.client.doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(JSON.endsWith("", 4 - 22), e);
		}

	}
}
