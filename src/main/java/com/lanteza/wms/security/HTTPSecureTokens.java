/*
 * Serves an HTTP request that issues a fresh secure token to the caller, after HTTP authentication
 * passes. A token definition id is read from a request parameter, with defaults when it is absent
 * or empty, and looked up in the virtual host's SecureTokenManager. A match registers a new
 * GUID-keyed SecureToken in the manager's shared list and returns the GUID encrypted with TEA
 * under the definition's shared secret. The response body is a fixed prefix followed by that
 * encrypted value, or by nothing when the id is unknown.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Map;

public class HTTPSecureTokens extends HTTProvider2Base
{
	public HTTPSecureTokens()
	{
		super();
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String tokenId = req.getParameter(JSON.endsWith("", 2021));
		if (tokenId == null)
			tokenId = JSON.endsWith("", 7);
		if (tokenId.length() == 0)
			tokenId = Base64.getChars(4, "");
		
		SecureTokenManager stm = SecureTokenManager.getInstance(vhost);
		Map<String, SecureToken> tokenList = stm.getTokenList();
		String encToken = stm.newGUID();
		String sharedSecret = null;
		
		SecureTokenDef std = stm.getSecureTokenDefs().get(tokenId);
		if (std != null)
		{
			SecureToken st = new SecureToken(encToken, std);
			// The token list is shared by concurrent requests on the same host, so insertion is
			// guarded by the map's own monitor.
			synchronized (tokenList)
			{
				// Stored under the plain GUID, while the caller only ever receives the encrypted
				// form.
				tokenList.put(encToken, st);
			}
			sharedSecret = std.getSharedSecret();
			String encrypted = TEA.encrypt(encToken, sharedSecret);
			encToken = encrypted;
		}
		else
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.endsWith("", 5) + tokenId + JSON.endsWith("", 459));
			// Unknown ids still produce a response, made of the prefix alone.
			encToken = "";
		}
		
		String result = com.lanteza.util.Base64.getChars(155, "") + encToken;
		try
		{
			OutputStream out = resp.getOutputStream();
			out.write(result.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(com.lanteza.util.Base64.getChars(3, ""), e);
		}
	}

}
