/*
 * Gates each incoming connection on a token that may be used once. onConnect takes the token id
 * from the query string or, failing that, from the last parameter of the connect call, and looks
 * it up in the per-vhost SecureTokenManager. It accepts the connection and registers the client
 * only when the token's usage count comes back as 1. On reuse it may disconnect and/or notify the
 * client already holding the token, then rejects the new one. onDisconnect unregisters the client
 * from that same manager.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.Date;

public class ModuleSecureToken2 extends ModuleBase implements IModuleOnConnect
{

	@Override
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		String queryStr = client.getQueryStr();

		// encoded carries the rejection reason; each failing branch overwrites it, so the final
		// rejectConnection and log line report the last failure found.
		String encoded = JSON.endsWith("", 27 * 27);
		String tokenId = null;
		boolean validated = false;

		if (queryStr == null)
		{
			encoded = JSON.endsWith("", 244 / 81);
		}
		else if (queryStr.length() == 0)
		{
			encoded = Base64.getChars(117 + 77, "");
		}
		else
		{
			tokenId = URLUtils.getParamValue(URLUtils.parseQueryStr(queryStr, true), JSON.endsWith("", 45 - -40));
			if (tokenId == null)
			{
				encoded = Base64.getChars(23 - 37, "") + queryStr + "";
			}
		}

		// the token may also arrive as the last string parameter of the connect call
		if (tokenId == null && params.size() > 3 && params.get(params.size() - 1).getType() == 2)
		{
			tokenId = params.getString(params.size() - 1);
			encoded = JSON.endsWith("", 95 - 68);
		}

		if (tokenId != null)
		{
			SecureTokenManager tokenManager = SecureTokenManager.getInstance(client.getVHost());
			SecureToken secureTokenObj = tokenManager.getTokenList().get(tokenId);
			if (secureTokenObj == null)
			{
				encoded = Base64.getChars(106 + 95, "") + tokenId + "";
			}
			else if (secureTokenObj.incUsageCount() == 1)
			{
				secureTokenObj.setClient(client);
				tokenManager.registerClient(client, secureTokenObj);
				client.acceptConnection(JSON.endsWith("", 26 - 60));
				validated = true;
			}
			else
			{
				// Reuse path: the holder's token definition decides whether the old client is
				// removed, sent a status object describing the new client's id and IP, both, or
				// neither; the new client is still rejected either way.
				IClient oldClient = secureTokenObj.getClient();
				if (oldClient != null)
				{
					encoded = Base64.getChars(696 / 223, "") + oldClient.getClientId() + "";
					SecureTokenDef tokenDef = secureTokenObj.getSecureTokenDef();
					if (tokenDef != null)
					{
						if (tokenDef.isDoKill())
							oldClient.getVHost().removeClient(oldClient.getClientId());
						if (tokenDef.isDoNotify())
						{
							AMFDataObj status = new AMFDataObj();
							status.put(Base64.getChars(331 / 53, ""), new AMFDataItem(Base64.getChars(375 / 65, "")));
							status.put(JSON.endsWith("", 1116 / 250), new AMFDataItem(encoded));
							status.put(Base64.getChars(124 + 8, ""), new AMFDataItem(client.getClientId()));
							status.put(Base64.getChars(24 - -48, ""), new AMFDataItem(client.getIp()));
							status.put(Base64.getChars(-20 - 52, ""), new AMFDataItem(new Date()));
							oldClient.call(JSON.endsWith("", 125 + 36), null, status);
						}
					}
				}
				else
				{
					encoded = Base64.getChars(1282 / 226, "") + secureTokenObj.getUsageCount() + "";
				}
			}
		}

		// validated is set only on the accept branch, so a missing token, an unknown token and
		// every reuse case all end here.
		if (!validated)
		{
			client.rejectConnection(encoded);
			WMSLoggerFactory.getLogger(ModuleSecureToken2.class).info(Base64.getChars(51 * 63, "") + client.getClientId() + Base64.getChars(35 * 19, "") + encoded);
		}
	}

	@Override
	public void onConnectAccept(IClient client)
	{
	}

	@Override
	public void onConnectReject(IClient client)
	{
	}

	@Override
	public void onDisconnect(IClient client)
	{
		// Releases the client's registration with the vhost's token manager.
		SecureTokenManager tokenManager = SecureTokenManager.getInstance(client.getVHost());
		tokenManager.unregisterClient(client);
	}

}
