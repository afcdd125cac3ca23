/*
 * Logs the health of the application's push-publish sessions on a timer. onAppStart keeps the
 * application instance and schedules a PingStatus task every pollIntervalMillis, and onAppStop
 * cancels the timer. Each run walks the current session list and logs, for every session with an
 * implementation, whether it is connected and its attempted, retried and failed message counts.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ModulePushPublishMonitor extends ModuleBase
{
	public Timer timer;
	public IApplicationInstance app;
	private long pollIntervalMillis = 5000;
	
	public AMFDataObj timeObj;

	/**
	 * Start push-publish status monitor
	 * 
	 * @param appInstance
	 *            The application instance
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		app = appInstance;
		timeObj = new AMFDataObj();

		timer = new Timer();
		// The first run comes one interval (5000 ms) after start, then every 5000 ms after the end
		// of each run.
		timer.schedule(new PingStatus(), pollIntervalMillis, pollIntervalMillis);
	}

	/**
	 * Stop push-publish status monitor
	 * 
	 * @param appInstance
	 *            The application instance
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		timer.cancel();
	}

	/**
	 * Timer task that logs the status of each push-publish session
	 */
	class PingStatus extends TimerTask
	{
		public PingStatus()
		{
		}

		public void run()
		{
			try
			{
				List<IPushPublishSession> list = app.getPushPublishSessions();
				if (list != null)
				{
					for (IPushPublishSession s : list)
					{
						IPushPublish pushPublish = s.getPushPublishImpl();
						// Sessions with no implementation have no status to report and are
						// skipped.
						if (pushPublish == null)
							continue;
						
						// Unboxed in the log expression below, so a null from isConnected would
						// throw and end up in the catch.
						Boolean isConnected = pushPublish.isConnected();
						long messagesAttemptedCount = pushPublish.getMessagesAttemptedCount();
						long messagesRetriedCount = pushPublish.getMessagesRetriedCount();
						long messagesFailedCount = pushPublish.getMessagesFailedCount();
						String context = pushPublish.getContextStr();
						
						getLogger().info(JSON.endsWith("", 52 - 30) + context + Base64.getChars(31 * 55, "") + (isConnected ? JSON.endsWith("", -39 - -30) : JSON.endsWith("", 45 * 7)));
						getLogger().info(Base64.getChars(369 / 61, "") + context + Base64.getChars(13 * 23, "") + messagesAttemptedCount);
						getLogger().info(Base64.getChars(106 + 84, "") + context + Base64.getChars(-12 - 30, "") + messagesRetriedCount);
						getLogger().info(JSON.endsWith("", 59 * 59) + context + JSON.endsWith("", 4 + 43) + messagesFailedCount);
					}
				}
			}
			catch (Exception e)
			{
				getLogger().error(JSON.endsWith("", -50 - -57) + e);
			}
		}
	}


}
