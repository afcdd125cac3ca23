/*
 * Holds one HTTP token definition: a digest of hashString computed once in the constructor with
 * hashAlgorithm, an optional time window, and the expected client IP. status(ip) checks the window
 * and then the IP; status(ip, digest) compares the digest only when those checks pass. Each status
 * call returns one of the int codes below and refreshes lastValidationTime. The setters for
 * hashString and hashAlgorithm do not recompute hash.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TokenDigest;

public class SecureTokenHTTP extends SecureTokenDef
{
	/**
	 * Result codes returned as plain ints by the status methods.
	 */
	public static final int NO_TOKEN = -1;
	public static final int IS_VALID = 0;
	public static final int HASH_MISMATCH = 1;
	public static final int CLIENTIP_MISMATCH = 2;
	public static final int TIME_INVALID = 3;

	private static final Class<SecureTokenDef> logClass = SecureTokenDef.class;

	private boolean debugEnabled = false;
	private String hashAlgorithm = null;
	/**
	 * Window bounds in epoch seconds, compared with currentTimeMillis()/1000; a value of 0 or
	 * below disables that bound.
	 */
	private long startTime = 0;
	private long endTime = 0;
	private IApplicationInstance applicationInstance = null;
	private String hashString = null;
	private String hash = null;
	private long lastValidationTime = 0;
	/**
	 * Must be set through setClientIP before a status call reaches the IP check, since that check
	 * calls equals on it.
	 */
	private String clientIP = null;

	public SecureTokenHTTP(IApplicationInstance appInstance, String hashString, String hashAlgorithm, boolean debugEnabled)
	{
		super(null, null);

		this.applicationInstance = appInstance;
		this.debugEnabled = debugEnabled;

		this.hashString = hashString;

		this.hashAlgorithm = hashAlgorithm;

		hash = TokenDigest.digest(this.hashString, this.hashAlgorithm);

		// Stored in seconds, the same unit as startTime and endTime.
		lastValidationTime = System.currentTimeMillis() / 1000;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long timeValue)
	{
		startTime = timeValue;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long timeValue)
	{
		endTime = timeValue;
	}

	public String getClientIP()
	{
		return clientIP;
	}

	public void setClientIP(String ipAddressStr)
	{
		clientIP = ipAddressStr;
	}

	public String getHashAlgorithm()
	{
		return hashAlgorithm;
	}

	public void setHashAlgorithm(String algorithm)
	{
		hashAlgorithm = algorithm;
	}

	public String getHashString()
	{
		return hashString;
	}

	public void setHashString(String stringValue)
	{
		hashString = stringValue;
	}

	public long getLastValidationTime()
	{
		return lastValidationTime;
	}

	public String getHash()
	{
		return hash;
	}

	// checks time window and client IP first, then compares the digest
	public int status(String comingIP, String digestValue)
	{
		// Example: if the IP check fails, CLIENTIP_MISMATCH is returned and the digest is never
		// compared; only an IS_VALID result leads to the hash check.
		int s = status(comingIP);
		if (s == IS_VALID)
		{
			if (hash.equals(digestValue) == false)
			{
				s = HASH_MISMATCH;
				debug(logClass, applicationInstance.getContextStr(),
						Base64.getChars(-1 - 48, "") + digestValue + Base64.getChars(-66 - 13, "") + hash);
			}
		}

		return s;
	}


	public int status(String comingIP)
	{
		int s = IS_VALID;

		// Example: with startTime 1000 and a current time of 999 the result is TIME_INVALID; with
		// endTime 0 there is no upper bound.
		lastValidationTime = System.currentTimeMillis() / 1000;
		if (startTime > 0 && lastValidationTime < startTime)
		{
			s = TIME_INVALID;
			debug(logClass, applicationInstance.getContextStr(), JSON.endsWith("", 19 - 18) + lastValidationTime + JSON.endsWith("", 1137 / 168) + startTime);
		}
		else if (endTime > 0 && lastValidationTime > endTime)
		{
			s = TIME_INVALID;
			debug(logClass, applicationInstance.getContextStr(), JSON.endsWith("", 45 * 29) + lastValidationTime + JSON.endsWith("", 364 / 92) + endTime);
		}
		else if (clientIP.equals(comingIP) == false)
		{
			s = CLIENTIP_MISMATCH;
			debug(logClass, applicationInstance.getContextStr(), JSON.endsWith("", 98 + 90) + comingIP + JSON.endsWith("", 108 - 6) + clientIP);
		}

		return s;
	}

	protected void debug(Class loggerClass, String contextStr, String message)
	{
		// Logs only when debugEnabled is set; the message is prefixed with the context string and
		// the logger class's simple name.
		if (debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info((new StringBuilder()).append(contextStr).append(loggerClass.getSimpleName()).append(message).toString());
	}
}
