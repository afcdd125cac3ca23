/*
 * Checks a user name and secret against the password stored for that user through UsersConfig. It
 * answers with the result codes of the base verifier: missing, unknown, valid or invalid.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.security.SecretVerifier;

/**
 * HTTP basic authentication of the REST servers against the users of the admin password file.
 */
public class HTTPVerifierWowzaBasic extends SecretVerifier
{
	@Override
	public int verify(String identifier, char[] secret)
	{
		if (identifier == null || secret == null)
			return RESULT_MISSING;
		UserConfig user = null;
		// A RuntimeException from the lookup is logged and leaves user null, so the caller gets
		// RESULT_UNKNOWN instead of an exception.
		try
		{
			user = UsersConfig.getUser(identifier);
		}
		catch (RuntimeException e)
		{
			WMSRestLogger.getLogger().warn("HTTPVerifierWowzaBasic: no users", e);
		}
		if (user == null || user.getPrivatePassword() == null)
			return RESULT_UNKNOWN;
		return compare(secret, user.getPrivatePassword().toCharArray()) ? RESULT_VALID : RESULT_INVALID;
	}
}
