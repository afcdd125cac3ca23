/*
 * Idle check for a media caster session. It reads the IMediaCaster stored as a session attribute
 * and fires a BOTH_IDLE event through the filter chain once its idle timeout has passed since the
 * later of the last I/O and the last idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

/*
 * CLASS: VHostSessionIdleMediaCaster 
 */
public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long curTime)
	{
		try
		{
			IMediaCaster netConnection = (IMediaCaster)sessionHolder.session.getAttribute(JSON.endsWith("", -46 + 100));
			// If the attribute is absent, this call throws, and the catch below logs the
			// exception.
			long idleFrequency = netConnection.getIdleTimeout();
			long lastIO = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A timeout of zero or less turns idling off, and a zero lastIO means no time has been
			// recorded for the session yet.
			if (idleFrequency > 0 && lastIO != 0)
			{
				if ((curTime - lastIO) >= idleFrequency)
				{
						sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
						sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(JSON.endsWith("", 12 + 62), e);
		}

	}
}
