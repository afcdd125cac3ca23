package com.lanteza.wms.security;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The secure tokens of a virtual host: token kinds, issued tokens, the clients that used them
 * and the tokens of HTTP streaming sessions.
 */
public class SecureTokenManager
{
	/**
	 * One manager per vhost, created on first request; the map is guarded by the class lock in
	 * getInstance.
	 */
	private static Map<IVHost, SecureTokenManager> instances = new HashMap<IVHost, SecureTokenManager>();

	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();
	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	/**
	 * Maps an accepted client to its token so a disconnect can find which token to drop.
	 */
	private Map<IClient, SecureToken> clientTokens = new HashMap<IClient, SecureToken>();
	/**
	 * sessions is guarded by this instance's monitor, unlike the other maps.
	 */
	private Map<String, SecureTokenHTTP> sessions = new HashMap<String, SecureTokenHTTP>();

	public static synchronized SecureTokenManager getInstance(IVHost vhost)
	{
		SecureTokenManager manager = instances.get(vhost);
		if (manager == null)
		{
			manager = new SecureTokenManager();
			instances.put(vhost, manager);
		}
		return manager;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	/**
	 * Issued tokens by token string; callers synchronize on the map.
	 */
	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public String newGUID()
	{
		return UUID.randomUUID().toString();
	}

	public void registerClient(IClient client, SecureToken token)
	{
		synchronized(clientTokens)
		{
			clientTokens.put(client, token);
		}
	}

	/**
	 * Forgets the client's token: a token is good for one connection.
	 */
	public void unregisterClient(IClient client)
	{
		SecureToken token;
		synchronized(clientTokens)
		{
			// The clientTokens lock is released before tokenList is locked, so the two are never
			// held together.
			token = clientTokens.remove(client);
		}
		// A client accepted without a token, or already unregistered, has nothing to drop.
		if (token == null)
			return;
		synchronized(tokenList)
		{
			// The token's string key is not kept here, so the entry is removed by value; only the
			// first match goes.
			tokenList.values().remove(token);
		}
	}

	public synchronized void addSession(String sessionId, SecureTokenHTTP token)
	{
		sessions.put(sessionId, token);
	}

	public synchronized void removeSession(String sessionId)
	{
		sessions.remove(sessionId);
	}

	public synchronized SecureTokenHTTP getSecureToken(String sessionId)
	{
		return sessions.get(sessionId);
	}
}
