package com.lanteza.wms.security;

/**
 * A secure token kind: its shared secret, and what happens to the first holder when a token is used twice.
 */
public abstract class SecureTokenDef
{
	private String name = null;
	private String sharedSecret = null;
	private boolean doKill = false;
	private boolean doNotify = false;

	/**
	 * Either value may be null; SecureTokenHTTP passes null for both.
	 */
	public SecureTokenDef(String name, String sharedSecret)
	{
		this.name = name;
		this.sharedSecret = sharedSecret;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}

	/**
	 * When true, the earlier holder of a reused token is removed from its vhost.
	 */
	public boolean isDoKill()
	{
		return doKill;
	}

	/**
	 * When true, that holder gets a status call describing the new connection.
	 */
	public boolean isDoNotify()
	{
		return doNotify;
	}
}
