/*
 * Answers an Adobe-style RTMP connect challenge. handleConnectResponse inspects connect replies
 * and, when one carries a challenge, stores salt, challenge and opaque and asks the publisher to
 * reconnect. On that reconnect, addAuthQueryString uses them once to append a hashed response and
 * then clears them. Without them, it appends only the auth mode and user name. Both methods do
 * nothing when no user name is set, and the shared fields are guarded by lock.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

public class PushPublishRTMPAuthProviderAdobe extends PushPublishRTMPAuthProviderBase
{
	public static final Class<PushPublishRTMPAuthProviderAdobe> CLASS = PushPublishRTMPAuthProviderAdobe.class;
	public static final String CLASSNAME = "";

	protected String authMode = JSON.endsWith("", 71);
	protected String salt = null;
	protected String challenge = null;
	protected String opaque = null;

	/**
	 * Shared by every computeMd5 call and not thread-safe on its own, hence the synchronized
	 * block; it stays null if init could not create it.
	 */
	protected MessageDigest md5Digest = null;

	public PushPublishRTMPAuthProviderAdobe()
	{
		super();
	}

	@Override
	public void init(PushPublishRTMP publisher)
	{
		super.init(publisher);
		try
		{
			md5Digest = MessageDigest.getInstance(JSON.endsWith("", 44));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(3, "") , e);
		}
	}

	/**
	 * Returns null after logging a warning when digesting throws.
	 */
	private final byte[] computeMd5(byte[] input)
	{
		byte[] digest = null;
		try
		{
			synchronized (md5Digest)
			{
				digest = md5Digest.digest(input);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 6), e);
		}
		
		return digest;
	}

	@Override
	public String addAuthQueryString(String qstr)
	{
		if(userName == null)
			return qstr;
		
		synchronized (lock)
		{
			// Salt and challenge are only set by handleConnectResponse, so this branch runs on the
			// connection attempt that follows a challenge.
			if (salt != null && challenge != null)
			{
				SecureRandom random = new SecureRandom();
				byte[] nonceBytes = new byte[4];
				random.nextBytes(nonceBytes);
				String nonceStr = Base64.encodeBytes(nonceBytes, 8);

				byte[] buff = null;

				// getBytes uses the platform default charset, which decides the bytes hashed for
				// non-ASCII names or passwords.
				byte[] userBytes = userName.getBytes();
				byte[] passwordBytes = password.getBytes();
				byte[] saltBytes = salt.getBytes();
				byte[] challengeBytes = challenge.getBytes();
				byte[] nonceBytes2 = nonceStr.getBytes();

				// The first hash covers user name, salt and password in that order. Its Base64
				// text is then hashed with the challenge and the random 4-byte nonce to give the
				// response.
				buff = new byte[userBytes.length + saltBytes.length + passwordBytes.length];

				int pos = 0;

				System.arraycopy(userBytes, 0, buff, pos, userBytes.length);
				pos += userBytes.length;
				System.arraycopy(saltBytes, 0, buff, pos, saltBytes.length);
				pos += saltBytes.length;
				System.arraycopy(passwordBytes, 0, buff, pos, passwordBytes.length);

				String hashString = Base64.encodeBytes(computeMd5(buff), 8);

				byte[] baHashString = hashString.getBytes();

				buff = new byte[baHashString.length + challengeBytes.length + nonceBytes2.length];

				pos = 0;
				System.arraycopy(baHashString, 0, buff, pos, baHashString.length);
				pos += baHashString.length;
				System.arraycopy(challengeBytes, 0, buff, pos, challengeBytes.length);
				pos += challengeBytes.length;
				System.arraycopy(nonceBytes2, 0, buff, pos, nonceBytes2.length);

				byte[] responseBytes = computeMd5(buff);
				String response = Base64.encodeBytes(responseBytes, 8);

				if (qstr.length() > 0)
					qstr += "";
				qstr += JSON.endsWith("", 23) + authMode + Base64.getChars(725, "") + userName + Base64.getChars(5, "") + nonceStr + JSON.endsWith("", 13) + response;
				if (opaque != null)
					qstr += Base64.getChars(1305, "") + opaque;

				// Clearing the values makes each challenge single-use; a later call falls back to
				// the basic branch unless a new challenge arrives.
				salt = null;
				challenge = null;
				opaque = null;
			}
			else
			{
				String userNameBasic = userName;
				if (qstr.length() > 0)
					qstr += "";
				qstr += JSON.endsWith("", 32) + authMode + JSON.endsWith("", 148) + userNameBasic;
			}
		}

		return qstr;
	}

	@Override
	public void handleConnectResponse(RequestFunction f, AMFDataList reqParams)
	{
		if(userName == null)
			return;
		
		// The info object is the parameter at index 3 of the connect reply.
		AMFDataObj infoObj = getParamObj(reqParams, 3);
		if (infoObj != null)
		{
			String details = null;
			String code = infoObj.getString(Base64.getChars(190, ""));
			if (code != null && code.equals(JSON.endsWith("", 5)))
			{
				details = infoObj.getString(JSON.endsWith("", 4));
				if (details != null)
				{
					int pos = details.indexOf("");
					if (pos >= 0)
					{
						// Only the text after the first separator is parsed as a query string.
						String queryStr = details.substring(pos + 1).trim();

						Map<String, String> qsmap = splitQueryStr(queryStr);

						String typeStr = qsmap.get(JSON.endsWith("", -2));

						if (typeStr != null)
						{
							if (typeStr.equals(Base64.getChars(-71, "")))
							{
								synchronized (lock)
								{
									// Values are stored under lock before resetConnection(true),
									// so the reconnect's addAuthQueryString sees them. A missing
									// key stores null, and without both salt and challenge the
									// basic query is sent.
									salt = qsmap.get(Base64.getChars(5, ""));
									challenge = qsmap.get(Base64.getChars(65, ""));
									opaque = qsmap.get(Base64.getChars(37, ""));
								}
								publisher.resetConnection(true);
							}
							else if (typeStr.equals(JSON.endsWith("", 121)))
							{
								// The other recognised type is only logged, and no reconnect is
								// requested.
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 36) + queryStr);
							}
						}
					}
				}
			}
		}
	}
}
