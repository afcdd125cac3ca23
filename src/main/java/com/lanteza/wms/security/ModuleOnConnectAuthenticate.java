/*
 * Authenticates connecting clients by username and password. onAppStart must run first: it reads
 * an optional password file path, expanding placeholders from host, application and instance
 * names, and an optional provider class name from the application properties. onConnect takes the
 * credentials from connect parameters 3 and 4 and picks a provider, with the configured class
 * taking precedence over the password file. It accepts the connection only when the provider's
 * stored password equals the supplied one; every other outcome, including exceptions, rejects it.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleOnConnectAuthenticate extends ModuleBase
{

	public static final String	AUTHPASSWORDFILEPATH = "";

	private File				passwordFile         = null;
	private String				providerClassName    = null;

	public ModuleOnConnectAuthenticate()
	{
		super();
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		// The default is an empty string rather than null, so the expansion block below also runs
		// when the property is unset.
		String passwordFileStr = props.getPropertyStr(JSON.endsWith("", 91), "");
		// Falls back to the current field value, null on first start, so an absent property leaves
		// no provider class.
		providerClassName = props.getPropertyStr(JSON.endsWith("", 82), providerClassName);
		
		if (passwordFileStr != null)
		{
			// Substitution values passed to expandEnvironmentVariables to resolve placeholders in
			// the configured path.
			Map<String, Object> variablesNames = new HashMap<String, Object>();
			IVHost vhost = appInstance.getVHost();
			variablesNames.put(JSON.endsWith("", 3), vhost.getName());
			variablesNames.put(JSON.endsWith("", 3), vhost.getHomePath());
			variablesNames.put(Base64.getChars(315, ""), appInstance.getApplication().getName());
			variablesNames.put(JSON.endsWith("", 10), appInstance.getName());
			
			passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, variablesNames);
			passwordFile = new File(passwordFileStr);
		}
		
		if (passwordFile != null)
		{
			this.getLogger().info(JSON.endsWith("", 4) + passwordFile.getAbsolutePath());
		}

		if (providerClassName != null)
			this.getLogger().info(Base64.getChars(371, "") + providerClassName);
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean isAuthenticated = false;
		String username = null;
		String password = null;

		// check if there is a password file handler set
		try
		{
			// At least five parameters are needed so indices 3 and 4 both exist; fewer leaves the
			// client unauthenticated.
			if (params.size() > 4)
			{
				username = params.getString(3);
				password = params.getString(4);
				if (username != null && password != null)
				{
					IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
					
					if (providerClassName != null)
					{
						// A new provider instance is built on each connect attempt, not cached
						// across clients.
						usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
					}
					else
					{
						if (passwordFile != null)
						{
							AuthenticationPasswordFiles authenticationPasswordFiles = AuthenticationPasswordFiles.getInstance();
							usernamePasswordProvider = authenticationPasswordFiles.getPasswordFile(passwordFile);
						}
					}	

					if (usernamePasswordProvider != null)
					{
						// The client is handed over before the lookup, so the provider can use it
						// when answering getPassword.
						usernamePasswordProvider.setClient(client);
						String passwordFileEntry = usernamePasswordProvider.getPassword(username);
						// An unknown user yields a null entry and fails; the match is exact and
						// case-sensitive.
						if (passwordFileEntry != null && passwordFileEntry.equals(password))
						{
							isAuthenticated = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			this.getLogger().error(JSON.endsWith("", 5), e);
			// Any failure while loading or querying a provider counts as a rejection.
			isAuthenticated = false;
		}

		// reject or accept the client based on the authentication
		// results.
		if (!isAuthenticated)
			client.rejectConnection(Base64.getChars(4, "") + client.getClientId() + Base64.getChars(225, "") + username);
		else
			client.acceptConnection();
	}
}
