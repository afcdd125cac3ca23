package com.lanteza.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashes and HTTP/RTSP digest authentication responses (RFC 2617).
 */
public class MD5DigestUtils
{
	public static byte[] generateHashBytes(String str)
	{
		try
		{
			// UTF-8, so names and passwords outside ASCII hash the same on every platform.
			return MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * MD5 of the text as 32 lower case hex digits.
	 */
	public static String generateHash(String str)
	{
		// Lower case because RFC 2617 writes digests as lower case hex.
		return BufferUtils.encodeHexString(generateHashBytes(str)).toLowerCase();
	}

	/**
	 * The digest response: MD5(HA1:nonce:HA2), or MD5(HA1:nonce:nc:cnonce:qop:HA2) when qop is given, where
	 * HA1 = MD5(username:realm:password) and HA2 = MD5(method:uri).
	 */
	public static String generateAuth(String method, String uri, String username, String password, String realm, String nonce, String qop, String nonceCount, String cnonce)
	{
		String ha1 = generateHash(username + ":" + realm + ":" + password);
		String ha2 = generateHash(method + ":" + uri);
		// An empty qop counts as none; nonceCount and cnonce are then not used.
		if (qop == null || qop.length() == 0)
			return generateHash(ha1 + ":" + nonce + ":" + ha2);
		return generateHash(ha1 + ":" + nonce + ":" + nonceCount + ":" + cnonce + ":" + qop + ":" + ha2);
	}

	/**
	 * The digest response of an HTTP request, computed as for RTSP.
	 */
	public static String generateAuthHTTP(String method, String uri, String username, String password, String realm, String nonce, String qop, String nonceCount, String cnonce)
	{
		return generateAuth(method, uri, username, password, realm, nonce, qop, nonceCount, cnonce);
	}
}
