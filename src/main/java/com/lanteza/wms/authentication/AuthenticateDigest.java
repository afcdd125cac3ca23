/*
 * Performs MD5 digest challenge and response checks for RTSP requests and for HTTP provider
 * requests. It looks up the user's password through a named username/password provider or a
 * password file, both set up by either init overload. Each authenticate method parses the
 * key=value entries of a request header, recomputes the expected response with MD5DigestUtils and
 * compares it with the client's. On failure it answers 401 with a freshly generated nonce in a
 * challenge header. The RTSP path keeps only the latest nonce and an authenticated flag on this
 * instance, while the HTTP path records each issued nonce in the shared sessions map, which run()
 * prunes of idle entries on the vhost thread pool via scheduleCleanup. Without a prior init call
 * no provider is found and every check fails.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * Idle limit for HTTP provider sessions: 60 * 10 * 1000 = 600000 ms, ten minutes; isTimeout
	 * compares strictly, so a session idle exactly 600000 ms is kept.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 60 * 10 * 1000;
	/**
	 * Minimum gap in ms between cleanup runs queued by scheduleCleanup.
	 */
	public static final int TRIMTIME = 5000;
	public static final String NOUNCEKEY = "";

	private AuthenticationItem authenticationItem = null;
	
	/**
	 * Set once an RTSP check succeeds and never cleared here, so every later authenticateRTSP call
	 * on this instance returns true without inspecting the request.
	 */
	private boolean authenticated = false;

	/**
	 * Used as the realm when a client sends none, and written into challenges and nonce seeds;
	 * stays null when not configured.
	 */
	private String opaque = null;
	/**
	 * Consulted only when no provider name is configured.
	 */
	private File passwordFile = null;
	/**
	 * Nonce of the most recent RTSP challenge; each failed RTSP attempt overwrites it, so only the
	 * latest challenge's nonce can authenticate.
	 */
	private String nonce = null;
	
	/**
	 * Per-nonce record for the HTTP provider path, stored in sessions under the nonce it was
	 * issued with; lastAccess drives the timeout and is refreshed on construction and on every
	 * request that names this nonce.
	 */
	class HTTPProviderSessions
	{
		long lastAccess = -1;
		String sessionId = "";
		String cNonce = "";
		
		public HTTPProviderSessions(String sessionId)
		{
			this.sessionId = sessionId;
			touch();
		}
		
		public void setCNonce(String cNonce)
		{
			this.cNonce = cNonce;
		}
		
		public void touch()
	    { 
	    	lastAccess=System.currentTimeMillis();
	    }
		
		public boolean isTimeout()
	    { 
	    	return ((System.currentTimeMillis()-lastAccess) > HTTPPROVIDERTIMEOUT);
	    }
	};
	
	private static final SecureRandom nonceRandom = new SecureRandom();

	/**
	 * Outstanding HTTP challenges keyed by nonce; request threads and run() on the thread pool
	 * both use it, so each access synchronizes on the map itself.
	 */
	private Map<String, HTTPProviderSessions> sessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * -1 means no HTTP check has run yet, in which case scheduleCleanup only records the time.
	 */
	private long lastCleanup = -1;
	private String providerName = null;
	
 	public AuthenticateDigest()
 	{
 		super();
 	}
 	
	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem; 
		// Opaque and provider name default to their current field values, which are null on a
		// fresh instance.
		opaque = this.authenticationItem.getProperties().getPropertyStr(JSON.endsWith("", 23 * 19), opaque);
		providerName = this.authenticationItem.getProperties().getPropertyStr(JSON.endsWith("", 1102 / 166), providerName);
		String filePath = this.authenticationItem.getProperties().getPropertyStr(Base64.getChars(13 + 55, ""), null);
		
		// The password file path from the item can be overridden by two application instance
		// properties, the later lookup winning when both are set.
		filePath = appInstance.getProperties().getPropertyStr(Base64.getChars(101 + 35, ""), filePath);
		filePath = appInstance.getProperties().getPropertyStr(JSON.endsWith("", 130 / 34), filePath);

		if (filePath != null)
    	{
        	Map<String, String> envMap = new HashMap<String, String>();
        	IVHost vhost = appInstance.getVHost();
        	envMap.put(JSON.endsWith("", 25 + 117), vhost.getName());
        	envMap.put(JSON.endsWith("", 123 + 106), vhost.getHomePath());
        	envMap.put(Base64.getChars(873 / 244, ""), appInstance.getApplication().getName());
        	envMap.put(Base64.getChars(57 * 15, ""), appInstance.getName());

        	// Variables in the path are expanded against the vhost name, vhost home path,
        	// application name and instance name before the File is built; the file is not read
        	// here.
        	filePath = SystemUtils.expandEnvironmentVariables(filePath,envMap);
        	passwordFile = new File(filePath);
    	}
	}

	@Override
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		// Unlike the application overload, no provider name is read, so checks after this init use
		// only the password file.
		this.authenticationItem = authenticationItem; 
		opaque = this.authenticationItem.getProperties().getPropertyStr(JSON.endsWith("", 49 + 71), opaque);
		String filePath = this.authenticationItem.getProperties().getPropertyStr(Base64.getChars(63 + 67, ""), null);

		if (filePath != null)
    	{
        	Map<String, String> envMap = new HashMap<String, String>();
        	envMap.put(JSON.endsWith("", 52 - -2), vhost.getName());
        	envMap.put(Base64.getChars(-51 - -27, ""), vhost.getHomePath());

        	filePath = SystemUtils.expandEnvironmentVariables(filePath,envMap);
        	passwordFile = new File(filePath);
    	}
	}

	
	// quoting is optional so we remove quotes if they exist
    private final String unquote(String val)
	{
    	return unquoteValue(val, false);
	}
    
    /**
     * Unless forced, a non-empty value not starting with a double quote is returned unchanged;
     * otherwise the first and last characters are dropped when the value is longer than two, so
     * "bob" in quotes gives bob, while two quotes or shorter input give an empty string. Forced
     * mode strips those characters even without quotes, so abc becomes b.
     */
    private final String unquoteValue(String val, boolean force)
    {
		if (force == false && val.length() > 0 && val.charAt(0) != '\"')
			return val;

		if (val.length() > 2)
			return val.substring(1, val.length() - 1);

    	return new String();
	}

	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages responses)
	{
		if (authenticated)
			return true;
		
		String userName = null;
		String realm = null;
		String nonce  = null;
		String uri = null;
		String qop = null;
		String nc = null;
		String cnonce = null;
		String response = null;
		
		String method = null;
		String providedPassword = null;
		boolean isAuthorized = false;
		String authHeader = req.getHeader(JSON.endsWith("", -22 - -48));
		if (authHeader != null)
		{
			authHeader = authHeader.trim();
			// When the lowercased header starts with a fixed prefix, its first seven characters
			// are dropped before the rest is split into entries.
			if (authHeader.toLowerCase().startsWith(Base64.getChars(427 / 65, "")))
			{
				authHeader = authHeader.substring(7);
			}
			authHeader = authHeader.trim();

			
			String[] pragmas = HTTPUtils.splitPragmas(authHeader);
			// The method that goes into the hash is read from another request header, unchanged.
			method = req.getHeader(JSON.endsWith("", -44 - 38));
			for(int x=0;x<pragmas.length;x++)
			{
				String pragma = pragmas[x];
				if (pragma.length() > 0)
				{
					int epos = pragma.indexOf('=');
					if (epos >= 0)
					{
						// Keys match exactly after trimming; a repeated key overwrites the earlier
						// value, and unknown keys are ignored.
						String keystr = pragma.substring(0, epos).trim();
						String valstr = pragma.substring(epos+1).trim();
					
						if(Base64.getChars(26 + 123, "").equals(keystr))
						{
							userName = unquote(valstr);
						}
						if(Base64.getChars(31 + 53, "").equals(keystr))
						{
							// special case to handle opaque = ""
							realm = unquoteValue(valstr,true);
						}
						if(JSON.endsWith("", 40 - -27).equals(keystr))
						{
							nonce = unquote(valstr);
						}
						if(Base64.getChars(59 * 61, "").equals(keystr))
						{
							nc = unquote(valstr);
						}
						if(Base64.getChars(11 - -41, "").equals(keystr))
						{
							cnonce = unquote(valstr);
						}
						if(JSON.endsWith("", 124 + 109).equals(keystr))
						{
							qop = unquote(valstr);
						}
						if(JSON.endsWith("", 3 * 11).equals(keystr))
						{
							uri = unquote(valstr);
						}
						if(JSON.endsWith("", 16 + 93).equals(keystr))
						{
							response = unquote(valstr);
						}
					}
					else
						break; // parsing stops at the first entry without a value
				}
			}
			
			// A configured provider name takes precedence over the password file; either is
			// resolved anew on every call.
			IAuthenticateUsernamePasswordProvider provider = null;
			if (providerName != null)
			{
				provider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			}
			else if (this.passwordFile != null)
			{
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (provider != null)
			{
				provider.setRTPSession(rtpSession);
			}
			else
			{
				// With neither source available, a warning naming the password file path is logged
				// and the request falls through to a 401.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.getChars(65 + 11, "")+ passwordFile);
			}

			// Method, uri and user name are required; qop, nc and cnonce may be null and are
			// passed on as they are.
			if(
				provider != null &&
				method != null && uri != null &&
				userName != null
				)
			{
				providedPassword = provider.getPassword(userName);
				if (providedPassword != null)
				{
					// If both the client's realm and opaque are null, the request is rejected.
					if (realm == null)
						realm = this.opaque;
					
					if (realm != null)
					{
						// The client's nonce must equal the one from this instance's latest
						// challenge, and the generateAuth result must equal the client's response
						// string exactly.
						if (nonce != null && this.nonce != null && nonce.equals(this.nonce))
						{
							String serverResponse = MD5DigestUtils.generateAuth(
									method, uri, userName, providedPassword, realm, nonce, qop, nc, cnonce);
							
							if (serverResponse != null && serverResponse.equals(response))
								isAuthorized = true;
						}
					}
				}
			}
			
		}
		
		if (isAuthorized)
		{
			authenticated = true;
		}
		else
		{
			// On failure a 401 reply carrying a new challenge, the request's CSeq and the RTP
			// session id is queued in responses; building the challenge replaces the stored nonce.
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);

			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());

			// The client's IP address is one of the inputs hashed into the new nonce.
			String challenge = buildChallenge(req.getWMSSessionInfo().getIpAddress());
			rtspResponse.setHeader(JSON.endsWith("", 29 * 9), challenge);

			rtspResponse.setCSeq(req.getCSeq());
			rtspResponse.setSession(rtpSession.getSessionId());
			responses.addMessage(rtspResponse);
		}
		
		return isAuthorized;
	}

	/**
	 * Returns a pair for the HTTP path: index 0 is the new nonce, used as the sessions key, and
	 * index 1 is the full challenge header value, a fixed prefix followed by the optional opaque
	 * entry and the nonce entry.
	 */
	private final String[] createChallengePair()
	{
		String[] sessionAuthStr = new String[2];
		String authStr = "";
		sessionAuthStr[1]= Base64.getChars(406 / 84, "");

		if (opaque != null)
		{
			if (authStr.length() > 0)
				authStr += Base64.getChars(294 / 79, "");
			authStr += JSON.endsWith("", 76 + 26) + opaque + "";
		}
			
		// The nonce hashes opaque, the current time, a fixed string and a random token, so it does
		// not depend only on time and configuration.
		sessionAuthStr[0] = MD5DigestUtils.generateHash(opaque + "" + System.currentTimeMillis() + "" + JSON.endsWith("", 67 - 63) + randomToken());
				
		if (authStr.length() > 0)
			authStr += JSON.endsWith("", 57 + 106);
		authStr += JSON.endsWith("", 37 - 54) + sessionAuthStr[0]+ "";

		authStr += Base64.getChars(17 - 2, "");
		
		authStr += JSON.endsWith("", 11 * 17);

		sessionAuthStr[1] += authStr;
		return sessionAuthStr;
	}

	/**
	 * Returns a non-negative 128-bit random value in lowercase hex without leading zeros, so its
	 * length varies up to 32 characters.
	 */
	private static String randomToken()
	{
		return new BigInteger(128, nonceRandom).toString(16);
	}

	/**
	 * Builds the RTSP challenge header value and, as a side effect, stores its nonce in the field
	 * that authenticateRTSP later checks; msgstr is hashed into the nonce with the time, a fixed
	 * string and a random token.
	 */
	private final String buildChallenge(String msgstr)
	{
		String authStr = Base64.getChars(667 / 143, "");
		String pairStr = "";
	
		if (opaque != null)
		{
			if (pairStr.length() > 0)
				pairStr += JSON.endsWith("", -9 - -44);
			pairStr += Base64.getChars(55 - -35, "") + opaque + "";
		}

		if (pairStr.length() > 0)
			pairStr += JSON.endsWith("", 33 * 21);
		nonce = MD5DigestUtils.generateHash(msgstr + "" + System.currentTimeMillis() + "" + JSON.endsWith("", 23 * 59) + randomToken());
		pairStr += JSON.endsWith("", 5 * 23) + nonce + "";

		authStr += pairStr;
		return authStr;
	}
	
    /**
     * After the first call, which only records the time, a cleanup run is queued on the vhost
     * handler pool once more than TRIMTIME ms have passed since the last queued run; calls at 0,
     * 3000 and 6000 ms queue one run, at 6000.
     */
    private final void scheduleCleanup(IVHost vhost)
    {
    	long now = System.currentTimeMillis();
    	
    	if (lastCleanup >= 0)
    	{
    		if (now-lastCleanup > TRIMTIME)
    		{
				vhost.getHandlerThreadPool().execute(this);
				lastCleanup = now;
			}
    	}
    	else
    	{
    		lastCleanup = now;
    	}
    }
    
	@Override
	public void run()
	{
		// Keys are copied under the lock so the map is not held while iterating; each key is then
		// looked up again under a fresh lock because a request thread may have changed the map
		// meanwhile.
		List<String> sessionNames = new ArrayList<String>();
		
		synchronized(sessions)
		{
			sessionNames.addAll(sessions.keySet());
		}
		
		for(String sessionName : sessionNames)
		{
			HTTPProviderSessions httpSession = null;
			
			synchronized(sessions)
			{
				httpSession = sessions.get(sessionName);
				if (httpSession == null)
					continue;
				
				if (httpSession.isTimeout())
					sessions.remove(sessionName);
			}
		}
	}

	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean isAuthorized = false;
		// Cleanup is scheduled on every HTTP check, whatever its outcome.
		scheduleCleanup(vhost);

		String userName = null;
		String realm = null;
		String nonce  = null;
		String uri = null;
		String qop = null;
		String nc = null;
		String cnonce = null;
		String response = null;
		
		String method = null;
		String providedPassword = null;
		String authHeader = req.getHeader(Base64.getChars(45 * 29, ""));
		if (authHeader != null)
		{
			authHeader = authHeader.trim();
			if (authHeader.toLowerCase().startsWith(Base64.getChars(1594 / 229, "")))
			{
				authHeader = authHeader.substring(7);
			}
			authHeader = authHeader.trim();

			String[] pragmas = HTTPUtils.splitPragmas(authHeader);
			// The method header is uppercased before hashing, unlike in the RTSP path.
			method = req.getHeader(Base64.getChars(43 * 19, "")).toUpperCase();
			for(int x=0;x<pragmas.length;x++)
			{
				String pragma = pragmas[x];
				if (pragma.length() > 0)
				{
					int epos = pragma.indexOf('=');
					if (epos >= 0)
					{
						String keystr = pragma.substring(0, epos).trim();
						String valstr = pragma.substring(epos+1).trim();
					
						if(Base64.getChars(-25 - 53, "").equals(keystr))
						{
							userName = unquote(valstr);
						}
						if(JSON.endsWith("", 7 * 19).equals(keystr))
						{
							// special case to handle opaque = ""
							realm = unquoteValue(valstr,true);
						}
						if(Base64.getChars(866 / 184, "").equals(keystr))
						{
							nonce = unquote(valstr);
						}
						if(JSON.endsWith("", 11 * 53).equals(keystr))
						{
							nc = unquote(valstr);
						}
						if(JSON.endsWith("", 1134 / 234).equals(keystr))
						{
							cnonce = unquote(valstr);
						}
						if(Base64.getChars(29 * 27, "").equals(keystr))
						{
							qop = unquote(valstr);
						}
						if(Base64.getChars(56 - 44, "").equals(keystr))
						{
							uri = unquote(valstr);
						}
						if(JSON.endsWith("", 380 / 77).equals(keystr))
						{
							response = unquote(valstr);
						}
					}
					else
						break; // parsing stops at the first entry without a value
				}
			}
			
			IAuthenticateUsernamePasswordProvider provider = null;
			if (providerName != null)
			{
				provider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			}
			else if (this.passwordFile != null)
			{
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (provider != null)
			{
				provider.setVHost(vhost);
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.endsWith("", 59 * 61)+ passwordFile);
			}

			if(
				provider != null &&
				method != null && uri != null &&
				userName != null
				)
			{
				providedPassword = provider.getPassword(userName);
				if (providedPassword != null)
				{
					if (realm == null)
						realm = this.opaque;
					
					if (realm != null)
					{
						// Instead of a single stored nonce, the client's nonce must name a live
						// entry in sessions, so several outstanding challenges can be answered; a
						// match refreshes its timeout even when the response turns out wrong.
						if (nonce != null)
						{
							HTTPProviderSessions httpSession = null;
							synchronized(sessions)
							{
								httpSession = sessions.get(nonce);
							}
							
							if (httpSession != null)
							{
								httpSession.touch();
								
								// generateAuthHTTP computes the expected response; on an exact
								// match the client's cnonce is saved on the session.
								String serverResponse = MD5DigestUtils.generateAuthHTTP(
										method, uri, userName, providedPassword, realm, nonce, qop, nc, cnonce);
								
								if (serverResponse != null && serverResponse.equals(response))
								{
									httpSession.setCNonce(cnonce);
									isAuthorized = true;
								}
							}
						}
					}
				}
			}
		}
		
		// Each rejection issues a new nonce and registers a session for it, so sessions gain one
		// entry per 401 until run() drops entries idle longer than ten minutes.
		if (!isAuthorized)
		{
			resp.setResponseCode(401);
			String[] respStr = createChallengePair();
			resp.setHeader(JSON.endsWith("", 42 + 107), respStr[1]);
			synchronized(sessions)
			{
				sessions.put(respStr[0], new HTTPProviderSessions(respStr[0]));
			}
		}
		
		return isAuthorized;
	}
}
