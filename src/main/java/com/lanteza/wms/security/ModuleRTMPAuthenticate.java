/*
 * Gates RTMP connections with a two-round challenge-response login or, for other clients, a
 * secure-token handshake, and then filters stream commands by the outcome. onConnect picks the
 * path by matching the client's Flash version string against configured prefixes. Matching clients
 * go through authenticateClient: its first rejection carries a salt and challenge kept in
 * pendingAuths, and the client's next connect must answer them. Other clients get
 * applySecureToken, which hands out an encrypted token that secureTokenResponse must verify before
 * play-type commands pass checkSecureToken. Verified logins are recorded in
 * authenticatedClientIds, which publish and releaseStream consult and onDisconnect clears.
 * Rejected clients are queued in shutdownDelays and closed by onIdle, which runs only after
 * onAppStart registers the module with the virtual host's idle workers.
 */
package com.lanteza.wms.security;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModuleRTMPAuthenticate extends ModuleBase implements IIdleNotify
{
	public static final String AUTHMODE = "";
	public static final String AUTHFLASHVERSIONS = "";
	public static final String AUTHPASSWORDFILEPATH = "";
	
	/**
	 * Records when, and at what inbound byte count, a rejected client was queued, so onIdle can
	 * tell when to close it.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long startTime = -1L;
		long startBytesIn = -1L;
		
		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			startTime = System.currentTimeMillis();
			startBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}
		
		/**
		 * True once the client has sent any bytes since it was queued, or once more than 1000 ms
		 * have passed. For example, a client queued at t=5000 that sends nothing becomes due at
		 * nowts=6001.
		 */
		public boolean isTime(long nowts)
		{
			return (client.getTotalIOPerformanceCounter().getMessagesInBytes() > startBytesIn || (nowts - startTime) > 1000L);
			
		}
	}
	
	/**
	 * Challenge state issued on the first login round, kept under its challenge string until the
	 * matching response arrives.
	 */
	class PendingAuth
	{
		long createdTime = -1L;
		String userName = null;
		String challenge = null;
		String salt = null;
		
		public PendingAuth(String userName, String challenge, String salt)
		{
			this.userName = userName;
			this.challenge = challenge;
			this.salt = salt;
			this.createdTime = System.currentTimeMillis();
		}
	}
	
	private Random random = null;
	/**
	 * Keyed by the challenge string, which the client later returns as opaque; guarded by
	 * synchronizing on the map itself.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	private MessageDigest digest = null;
	private File passwordFile = null;
	private String flashVersions = com.lanteza.util.Base64.getChars(822/189,"");
	private String[] flashVersionPrefixes = new String[0];
	/**
	 * IDs of clients whose login response verified; guarded by synchronizing on the list itself.
	 */
	private List<Integer> authenticatedClientIds = new ArrayList<Integer>();
	private String secureTokenKey = null;
	private boolean requireSecure = false;
	private String authProviderClass = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Rejected clients waiting for onIdle to close them; guarded by synchronizing on the list
	 * itself.
	 */
	private List<ClientShutdownDelay> shutdownDelays = new ArrayList<ClientShutdownDelay>();
	private boolean sendCloseOnReject = false;
	
	public ModuleRTMPAuthenticate()
	{
		// SecureRandom supplies the salt and challenge bytes, so they are not predictable from
		// earlier values.
		random = new SecureRandom();
		
		try
		{
			// If the algorithm is unavailable, digest stays null and only a warning is logged, so
			// construction still succeeds.
			digest = MessageDigest.getInstance(com.lanteza.util.JSON.endsWith("", 25*35));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(com.lanteza.util.JSON.endsWith("", 44-(-31)), e);
		}
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		WMSProperties props = appInstance.getProperties();
		
		// Each setting falls back to the field's current value when its property is absent.
		sendCloseOnReject = appInstance
				.getProperties()
				.getPropertyBoolean(
						com.lanteza.util.JSON.endsWith("",-19-40),
						sendCloseOnReject);

		flashVersions = appInstance
				.getProperties()
				.getPropertyStr(
						com.lanteza.util.JSON.endsWith("",-39-24),
						flashVersions);

		// No default is passed here; a null secureTokenKey is what turns the token handshake off
		// elsewhere.
		secureTokenKey = props
				.getPropertyStr(com.lanteza.util.JSON.endsWith("",39-(-41)));

		requireSecure = appInstance
				.getProperties()
				.getPropertyBoolean(
						com.lanteza.util.JSON.endsWith("",47*61),
						requireSecure);
		
		authProviderClass = appInstance
				.getProperties()
				.getPropertyStr(com.lanteza.util.JSON.endsWith("",46-49),
						authProviderClass);
		
		// Prefixes are trimmed so a list written with spaces around separators still matches. A
		// blank or null list leaves the empty array, so no client takes the login path.
		if (flashVersions != null && flashVersions.trim().length() > 0)
		{
			flashVersionPrefixes = flashVersions.split(com.lanteza.util.Base64.getChars(46-(-26),""));
			for(int i=0;i<flashVersionPrefixes.length;i++)
			{
				flashVersionPrefixes[i] = flashVersionPrefixes[i].trim();
			}
		}

		String passwordFilePath = appInstance
				.getProperties()
				.getPropertyStr(
						com.lanteza.util.Base64.getChars(25-(-21),""),
						AUTHPASSWORDFILEPATH);
		
		// Variables in the configured path are expanded from the virtual host name, its home path,
		// the application name and the instance name before the File is built.
		if (passwordFilePath != null)
		{
			Map<String, String> environMap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			environMap.put(com.lanteza.util.Base64.getChars(623/120,""),vhost.getName());
			environMap.put(com.lanteza.util.JSON.endsWith("",1088/241),vhost.getHomePath());
			environMap.put(com.lanteza.util.JSON.endsWith("",32-51),appInstance.getApplication().getName());
			environMap.put(com.lanteza.util.Base64.getChars(13-(-1),""),appInstance.getName());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath,environMap);
			passwordFile = new File(passwordFilePath);
		}
    	
		getLogger().info(com.lanteza.util.JSON.endsWith("",7*7) + ((secureTokenKey == null) ? com.lanteza.util.Base64.getChars(52+96,""):com.lanteza.util.JSON.endsWith("",22-(-43))));
		if (passwordFile != null)
	    	getLogger().info(com.lanteza.util.Base64.getChars(41-20,"") + passwordFile.getAbsolutePath());
	    
		// Without this registration onIdle is not called, and queued rejected clients are never
		// shut down.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
    
    public void onAppStop(IApplicationInstance appInstance)
    {
    	// Matching unregistration, so the idle workers stop calling into a stopped application.
    	appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
    }
    
	/**
	 * MessageDigest is not thread-safe, so every call locks the shared instance; digest() also
	 * resets it for the next call. Any failure is logged and null is returned.
	 */
	private final byte[] digestBytes(byte[] digestBytes)
	{
		byte[] ret = null;

		try
		{
			synchronized (digest)
			{
				ret = digest.digest(digestBytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(com.lanteza.util.JSON.endsWith("",41*53), e);
		}

		return ret;
	}
	
	/**
	 * Returns an empty map for a null or empty string. If a key repeats, the later piece
	 * overwrites the earlier one.
	 */
	private final Map<String, String> parseQueryString(String queryStr)
	{
		Map<String, String> ret = new HashMap<String, String>();

		if (queryStr != null && queryStr.length() > 0)
		{
			String[] paramStrs = queryStr.split(com.lanteza.util.Base64.getChars(792/242,""));

			for (int i = 0; i < paramStrs.length; i++)
			{
				String paramStr = paramStrs[i];
				int pos = paramStr.indexOf("");

				if (pos >= 0)
				{
					String value = paramStr.substring(pos + 1);
					ret.put(paramStr.substring(0, pos), value);
				}
				else
				{
					ret.put(paramStr, null);
				}
			}
		}

		return ret;
	}       	
	
	public void onDisconnect(IClient client)
	{
		synchronized(authenticatedClientIds)
		{
			// Boxing to Integer selects List.remove(Object), which removes the ID value rather
			// than the element at that index.
			authenticatedClientIds.remove(new Integer(client.getClientId()));
		}
	}

	private final boolean isAuthenticated(IClient client)
	{
		boolean ret = false;
		
		synchronized(authenticatedClientIds)
		{
			ret = authenticatedClientIds.contains(new Integer(client.getClientId()));
		}
		
		return ret;
	}


	/**
	 * Handles three cases. A full response (auth mode, username, response, opaque and nonce) is
	 * verified. Auth mode and username alone start a new challenge. Anything else is rejected
	 * outright. Every failing case rejects the connection and sets a description for the client to
	 * read.
	 */
	private final void authenticateClient(IClient client, RequestFunction function, AMFDataList params)
	{
		Map<String, String> queryMap = parseQueryString(client.getQueryStr());
		String authmode = queryMap.get(com.lanteza.util.JSON.endsWith("",109+45));
		String username = queryMap.get(com.lanteza.util.Base64.getChars(-19-(-28),""));
		String response = queryMap.get(com.lanteza.util.Base64.getChars(-32-22,""));
		String opaque = queryMap.get(com.lanteza.util.Base64.getChars(443/88,""));
		String nonce = queryMap.get(com.lanteza.util.JSON.endsWith("",1252/181));
		boolean isAuth = (authmode != null) && username != null && authmode.equals(com.lanteza.util.JSON.endsWith("",1441/236));
		
		if(isAuth && response != null && opaque != null && nonce != null)
		{
			boolean sendError = true;
			PendingAuth pendingAuth = null;
			synchronized(pendingAuths)
			{
				// Removing the entry, rather than just reading it, makes each challenge
				// single-use: a replayed or failed response finds nothing and is rejected.
				pendingAuth = pendingAuths.remove(opaque);
			}
			
			String authDescription = com.lanteza.util.Base64.getChars(1-(-29),"");
			
			if(pendingAuth != null)
			{
				authDescription = com.lanteza.util.Base64.getChars(57*49,"")+pendingAuth.challenge;
				
				IAuthenticateUsernamePasswordProvider passwordFile = null;
				// A configured provider class takes precedence over the password file; with
				// neither, the login fails.
				if(authProviderClass != null)
				{
					passwordFile = AuthenticationUtils.createUsernamePasswordProvider(authProviderClass);
				}
				else if(this.passwordFile != null)
				{
					passwordFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);
				}
				if(passwordFile != null)
				{
					passwordFile.setClient(client);
				
					String password = passwordFile.getPassword(pendingAuth.userName);
					if(password != null)
					{
						// digest(username + salt + password)
						byte[] usernameBytes = pendingAuth.userName.getBytes();
						byte[] passwordBytes = password.getBytes();
						byte[] saltBytes = pendingAuth.salt.getBytes();
						byte[] challengeBytes = pendingAuth.challenge.getBytes();
						byte[] challengeResponseBytes = nonce.getBytes();
						
						// The username comes from the pending entry, not from this request's
						// query, so the user who was challenged is the one checked. Example: a
						// 3-byte username, 8-byte salt and 6-byte password give a 17-byte buffer,
						// with copies at offsets 0, 3 and 11.
						byte[] digestBytes = new byte[usernameBytes.length+saltBytes.length+passwordBytes.length];
						int dp=0;
						System.arraycopy(usernameBytes, 0, digestBytes, dp, usernameBytes.length);
						dp += usernameBytes.length;
						System.arraycopy(saltBytes, 0, digestBytes, dp, saltBytes.length);
						dp += saltBytes.length;
						System.arraycopy(passwordBytes, 0, digestBytes, dp, passwordBytes.length);
						
						// The first-round hash is the Base64 of digest(username + salt +
						// password); its text bytes then start the second buffer.
						String encodedHash = com.lanteza.util.Base64.encodeBytes(digestBytes(digestBytes),8);
						
						byte[] responseHashBytes = encodedHash.getBytes();
						
						// compare against digest(hash + challenge + client nonce)
						digestBytes = new byte[responseHashBytes.length+challengeBytes.length+challengeResponseBytes.length];
						dp=0;
						System.arraycopy(responseHashBytes, 0, digestBytes, dp, responseHashBytes.length);
						dp += responseHashBytes.length;
						System.arraycopy(challengeBytes, 0, digestBytes, dp, challengeBytes.length);
						dp += challengeBytes.length;
						System.arraycopy(challengeResponseBytes, 0, digestBytes, dp, challengeResponseBytes.length);
						
						// The client is accepted only if its response exactly equals the Base64 of
						// digest(firstHash + challenge + nonce).
						encodedHash = com.lanteza.util.Base64.encodeBytes(digestBytes(digestBytes),8);
						if(response.equals(encodedHash))
						{
							synchronized(authenticatedClientIds)
							{
								authenticatedClientIds.add(new Integer(client.getClientId()));
								sendError = false;
							}
						}
							
					}
				}
			}

			// This branch rejects without setting send-close and without queuing a delayed
			// shutdown, unlike the two branches below.
			if(sendError)
			{
				client.rejectConnection();
				client.setAcceptConnectionDescription(authDescription);				
			}
		}
		else if(isAuth)
		{
			com.lanteza.util.Base64.getChars(8-(-52),"");
			// generate challenge
			byte[] randomBytes = new byte[4];
			byte[] challengeBytes = new byte[4];
			random.nextBytes(randomBytes);
			String salt = com.lanteza.util.Base64.encodeBytes(randomBytes,8);
			String uniqueChallenge = null;
			// Redraws until the challenge is not already pending. The check and the insert share
			// one lock, so two connects cannot claim the same challenge.
			while(true)
			{
				random.nextBytes(challengeBytes);
				uniqueChallenge = com.lanteza.util.Base64.encodeBytes(challengeBytes,8);
				synchronized(pendingAuths)
				{
					if(!pendingAuths.containsKey(uniqueChallenge))
					{
						PendingAuth pendingAuth = new PendingAuth(username, uniqueChallenge, salt);
						pendingAuths.put(uniqueChallenge, pendingAuth);
						break;
					}
				}
			}
			// The description carries the username, the salt and the challenge back to the client.
			// The challenge is appended twice, and it is also the key the response branch later
			// looks up as opaque.
			String authDescription = com.lanteza.util.Base64.getChars(-59-3,"")+username+com.lanteza.util.JSON.endsWith("",106+68)+salt+com.lanteza.util.Base64.getChars(-2-1,"")+uniqueChallenge+com.lanteza.util.JSON.endsWith("",31*57)+uniqueChallenge;
			
			client.rejectConnection();
			client.setAcceptConnectionDescription(authDescription);
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			
			// Queued so onIdle closes the client once it sends more data or after 1000 ms.
			synchronized(shutdownDelays)
			{
				shutdownDelays.add(new ClientShutdownDelay(client));
			}
		}
		else
		{
			String authDescription = com.lanteza.util.JSON.endsWith("",57-(-30));
			client.rejectConnection();
			client.setAcceptConnectionDescription(authDescription);
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			
			synchronized(shutdownDelays)
			{
				shutdownDelays.add(new ClientShutdownDelay(client));
			}
		}
	}
	
	private final void applySecureToken(IClient client, RequestFunction function, AMFDataList params)
	{
		// When secure transport is required, non-secure clients are closed at once instead of
		// waiting for the idle pass.
		if (requireSecure && !client.isSecure())
		{
			client.rejectConnection(com.lanteza.util.Base64.getChars(29+97,""));
			shutdownClient(client);
			getLogger().info(com.lanteza.util.JSON.endsWith("",759/247) + client.getClientId(), com.lanteza.util.JSON.endsWith("",55*19), "", 403, client.getClientId() + "");
			return;
		}
		
		if(secureTokenKey != null)
		{
			// The plain GUID stays in the client properties, with a flag set to false. Only its
			// encryption with secureTokenKey goes to the client, which must answer through
			// secureTokenResponse.
			String guid = SecureTokenManager.getInstance(client.getVHost()).newGUID();
			client.getProperties().put(com.lanteza.util.JSON.endsWith("",634/98), guid);
			client.getProperties().put(com.lanteza.util.JSON.endsWith("",1+126), new Boolean(false));
			client.addAcceptConnectionAttribute(com.lanteza.util.JSON.endsWith("",9+64), TEA.encrypt(guid, secureTokenKey));
		}	
	}
	
	/**
	 * Clients whose Flash version starts with a non-empty configured prefix take the login path.
	 * All others, including clients with no version string, get the secure-token handling. The two
	 * paths are exclusive, so login clients receive no token.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean doAuth = false;
		String flashVer = client.getFlashVer();
		
		if (flashVer != null)
		{
			for(int i=0;i<flashVersionPrefixes.length;i++)
			{
				if (flashVersionPrefixes[i].length() > 0 && flashVer.startsWith(flashVersionPrefixes[i]))
				{
					doAuth = true;
					break;
				}
			}
		}

		if (doAuth)
		{
			authenticateClient(client, function, params);
		}
		else
		{
			applySecureToken(client, function, params);
		}
	}

	/**
	 * The cast requires a concrete Client. Setting the flag and then running doIdle closes the
	 * client now rather than on the next idle pass.
	 */
	private final void shutdownClient(IClient client)
	{
		// force close, drop action immediately
    	((Client)client).setShutdownClient(true);
    	((Client)client).doIdle();
	}
	
	/**
	 * Returns true when no key is configured or the client is null. Otherwise it reads a boolean
	 * flag from the client properties and requires it to be set. This relies on a flag having been
	 * stored for this client, as applySecureToken does.
	 */
	private final boolean checkSecureToken(IClient client)
	{
		boolean allow = true;
		
		if (secureTokenKey != null && client != null)
		{
			WMSProperties props = client.getProperties();
			synchronized(props)
			{
				if (!(Boolean)props.get(com.lanteza.util.Base64.getChars(-42-(-23),"")))
				{
					getLogger().error(com.lanteza.util.JSON.endsWith("",22+41) + client.getClientId(), com.lanteza.util.JSON.endsWith("",840/141), "", 403, client.getClientId() + "");
					shutdownClient(client);
					allow = false;
				}
			}
		}
		
		return allow;
	}

	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		// The client's answer is the fourth parameter; it is compared as a string against the
		// value stored in the client properties.
		String clientHash = params.getString(3);

		WMSProperties props = client.getProperties();
		String hash = null;
		synchronized(props)
		{
			hash = (String)props.get(com.lanteza.util.Base64.getChars(1061/161,""));
		}

		boolean allow = false;

		// Each failure logs and shuts the client down. The outcome is sent back as a boolean
		// result in every case.
		if (hash == null)
		{
			getLogger().error(com.lanteza.util.JSON.endsWith("",396/124) + client.getClientId(), com.lanteza.util.JSON.endsWith("",59-(-55)), "", 403, client.getClientId() + "");
			shutdownClient(client);
		}
		else if (clientHash == null)
		{
			getLogger().error(com.lanteza.util.JSON.endsWith("",59*13) + client.getClientId(), com.lanteza.util.JSON.endsWith("",182/53), "", 403, client.getClientId() + "");
			shutdownClient(client);
		}
		else if (!clientHash.equals(hash))
		{
			getLogger().error(com.lanteza.util.JSON.endsWith("",457/140) + client.getClientId(), com.lanteza.util.JSON.endsWith("",47*59), "", 403, client.getClientId() + "");
			shutdownClient(client);
		}
		else
		{
			getLogger().debug(com.lanteza.util.JSON.endsWith("",-27-(-56)));
			synchronized(props)
			{
				// Setting this flag to true is what lets later checkSecureToken calls pass.
				props.put(com.lanteza.util.Base64.getChars(4+45,""), new Boolean(true));
				allow = true;
			}
		}
		
		sendResult(client, params, new AMFDataItem(allow));
	}	

	
    public void publish(IClient client, RequestFunction function, AMFDataList params)
    {
    	// Only clients recorded by a verified login may publish. Clients that never took the login
    	// path are not in the list, so they are refused too.
    	if (isAuthenticated(client))
    	{
			invokePrevious(client, function, params); 
    	}
    	else
    	{
    		IMediaStream stream = getStream(client, function);
    		
    		if(stream != null)
    			sendStreamOnStatusError(stream, com.lanteza.util.JSON.endsWith("",-17-(-47)), "");
    	}
     }

    /**
     * Requests from unauthenticated clients are dropped with no reply.
     */
    public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
    {
    	if(isAuthenticated(client))
    	{
    		invokePrevious(client, function, params);
    	}
     }

	/**
	 * Play-type commands reach the next handler only after the token handshake succeeded, or when
	 * no token key is configured.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		if(checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(com.lanteza.util.Base64.getChars(1111/213,"") + client.getClientId(), com.lanteza.util.JSON.endsWith("",33+31), "", 403, client.getClientId() + "");
			shutdownClient(client);
		}
	}
   	
   	public void play2(IClient client, RequestFunction function, AMFDataList params)
   	{
		if(checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(com.lanteza.util.Base64.getChars(59*57,"") + client.getClientId(), com.lanteza.util.JSON.endsWith("",525/168), "", 403, client.getClientId() + "");
			shutdownClient(client);
		}
    }
   	
   	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
   	{
		if(checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(com.lanteza.util.Base64.getChars(25*25,"") + client.getClientId(), com.lanteza.util.Base64.getChars(50-23,""), "", 403, client.getClientId() + "");
			shutdownClient(client);
		}
   	}
   	
    public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
		if(checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(com.lanteza.util.JSON.endsWith("",53*5) + client.getClientId(), com.lanteza.util.JSON.endsWith("",670/216), "", 403, client.getClientId() + "");
			shutdownClient(client);
		}
    }
	
    /**
     * Runs under the shutdownDelays lock. Due entries are removed through the iterator, and an
     * exception from setShutdownClient is ignored so the entry is still removed.
     */
    @Override
    public void onIdle(long nowts)
    {
    	synchronized(shutdownDelays)
    	{
	    	Iterator<ClientShutdownDelay> iter = shutdownDelays.iterator();
	    	while(iter.hasNext())
	    	{
	    		ClientShutdownDelay delay = iter.next();
	    		if(delay.isTime(nowts))
	    		{
					try
					{
			    		delay.client.setShutdownClient(true);
		    		}
					catch(Exception e) {}
	    			iter.remove();
	    		}
	    	}
    	}
    }
}
