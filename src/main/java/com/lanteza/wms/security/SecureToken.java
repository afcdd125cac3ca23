package com.lanteza.wms.security;

import com.lanteza.wms.client.IClient;

/**
 * One issued secure token: its kind, how often it was presented and the client that used it first.
 */
public class SecureToken
{
	private String token = null;
	private SecureTokenDef secureTokenDef = null;
	/**
	 * Counts every presentation, including rejected ones.
	 */
	private int usageCount = 0;
	private IClient client = null;

	public SecureToken(String token, SecureTokenDef secureTokenDef)
	{
		this.token = token;
		this.secureTokenDef = secureTokenDef;
	}

	public SecureTokenDef getSecureTokenDef()
	{
		return secureTokenDef;
	}

	/**
	 * Returns the new value, so the first caller gets 1; synchronized so two callers never both
	 * get 1.
	 */
	public synchronized int incUsageCount()
	{
		return ++usageCount;
	}

	public synchronized int getUsageCount()
	{
		return usageCount;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}
}
