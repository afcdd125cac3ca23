/*
 * Idle tick for a net connection session. It calls the connection's doIdle when an idle handler is
 * set and the idle frequency has passed since the last idle event, then always runs the
 * ping-timeout and last-idle-ping checks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

/*
 * CLASS: VHostSessionIdleNetConnection 
 */
public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long curTime)
	{
		try
		{
			INetConnection netConnection = (INetConnection)sessionHolder.session.getAttribute(JSON.endsWith("", 119 + 116));
			// Elapsed time is counted only from the last idle event, and the frequency is not
			// checked for being positive. With a frequency of zero or less and a handler set,
			// doIdle runs on every tick.
			if (netConnection.getIdleHandler() != null && (curTime - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE)) >= netConnection.getIdleFrequency())
			{
				netConnection.doIdle();
			}

			// Both ping checks run on every tick, whether or not doIdle ran.
			netConnection.checkPingTimeout();

			netConnection.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.getChars(87 + 18, ""), e);
		}

	}
}
