// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.ext.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests and MACs used by the HTTP digest scheme and the REST API's tokens.
 */
public final class DigestUtils
{
	private DigestUtils()
	{
	}

	/**
	 * HMAC-SHA256 of the UTF-8 text under the UTF-8 key.
	 */
	public static byte[] toHMacSha256(String baseString, String secretKey)
	{
		byte[] key = secretKey.getBytes(StandardCharsets.UTF_8);
		// HMAC pads a short key with zero bytes, so an empty key is the one-zero-byte key (which the JDK accepts)
		if (key.length == 0)
			key = new byte[1];
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 text.
	 */
	public static String toMd5(String text)
	{
		try
		{
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String toHex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		return hex.toString();
	}
}
