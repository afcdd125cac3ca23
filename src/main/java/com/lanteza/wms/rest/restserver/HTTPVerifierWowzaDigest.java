package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.ext.crypto.DigestVerifier;
import org.restlet.security.LocalVerifier;

/**
 * HTTP digest authentication of the REST servers: the secret of a user is its password in the admin password file.
 */
public class HTTPVerifierWowzaDigest extends DigestVerifier<LocalVerifier>
{
	public HTTPVerifierWowzaDigest(DigestAuthenticator digestAuthenticator, LocalVerifier wrappedVerifier, String wrappedAlgorithm)
	{
		super(digestAuthenticator, wrappedVerifier, wrappedAlgorithm);
	}

	/**
	 * Returns the stored password in clear so the digest can be computed from it. Returns null for
	 * a null identifier, an unknown user, a user without a password, or a lookup that throws.
	 */
	@Override
	public char[] getLocalSecret(String identifier)
	{
		if (identifier == null)
			return null;
		UserConfig user = null;
		try
		{
			user = UsersConfig.getUser(identifier);
		}
		catch (RuntimeException e)
		{
			WMSRestLogger.getLogger().warn("HTTPVerifierWowzaDigest: no users", e);
		}
		if (user == null || user.getPrivatePassword() == null)
			return null;
		return user.getPrivatePassword().toCharArray();
	}
}
