package com.lanteza.wms.rest.restserver;

import org.apache.log4j.Logger;

/**
 * The logger of the REST servers (admin API, documentation server, licence update server).
 */
public class WMSRestLogger
{
	/**
	 * Created on first use by getLogger, not when the class loads.
	 */
	private static Logger logger = null;

	/**
	 * Creating an instance only makes sure the shared logger exists; instances hold no state of
	 * their own.
	 */
	public WMSRestLogger()
	{
		getLogger();
	}

	/**
	 * Synchronized so that threads calling this for the first time at the same moment all see one
	 * assigned logger.
	 */
	public static synchronized Logger getLogger()
	{
		if (logger == null)
			logger = Logger.getLogger(WMSRestLogger.class);
		return logger;
	}
}
