// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.ext.crypto;

import java.nio.charset.StandardCharsets;

import org.restlet.Context;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeScheme;
import org.restlet.engine.util.Base64;
import org.restlet.security.ChallengeAuthenticator;

/**
 * HTTP digest (RFC 2617, MD5, qop=auth) authentication. Its nonces carry their creation time signed with
 * the server key, so any of its servers can check them without state; a nonce older than
 * five minutes is stale.
 */
public class DigestAuthenticator extends ChallengeAuthenticator
{
	private final String serverKey;
	/**
	 * This is fixed at five minutes here, while Restlet's DigestAuthenticator lets
	 * setMaxServerNonceAge change it.
	 */
	private static final long maxServerNonceAge = 5 * 60 * 1000L;

	public DigestAuthenticator(Context context, String realm, String serverKey)
	{
		super(context, ChallengeScheme.HTTP_DIGEST, realm);
		this.serverKey = serverKey;
	}

	public String createServerNonce()
	{
		String time = Long.toString(System.currentTimeMillis());
		return Base64.encode((time + ":" + DigestUtils.toMd5(time + ":" + serverKey)).getBytes(StandardCharsets.UTF_8), false);
	}

	/**
	 * Whether the nonce is one of this server key's; false if not (or malformed).
	 */
	public boolean isValidServerNonce(String nonce)
	{
		return nonceTime(nonce) >= 0;
	}

	/**
	 * Whether a valid nonce is older than five minutes.
	 */
	public boolean isStaleServerNonce(String nonce)
	{
		return System.currentTimeMillis() - nonceTime(nonce) > maxServerNonceAge;
	}

	private final long nonceTime(String nonce)
	{
		if (nonce == null)
			return -1;
		try
		{
			String decoded = new String(Base64.decode(nonce), StandardCharsets.UTF_8);
			int colon = decoded.indexOf(':');
			if (colon < 0)
				return -1;
			String time = decoded.substring(0, colon);
			if (!DigestUtils.toMd5(time + ":" + serverKey).equals(decoded.substring(colon + 1)))
				return -1;
			return Long.parseLong(time);
		}
		catch (IllegalArgumentException e)
		{
			return -1;
		}
	}

	@Override
	protected ChallengeRequest createChallengeRequest(boolean stale)
	{
		ChallengeRequest challenge = super.createChallengeRequest(stale);
		challenge.setServerNonce(createServerNonce());
		challenge.setOpaque(DigestUtils.toMd5(getRealm() + ":" + serverKey));
		challenge.setQop("auth");
		challenge.setAlgorithm("MD5");
		challenge.setStale(stale);
		return challenge;
	}
}
