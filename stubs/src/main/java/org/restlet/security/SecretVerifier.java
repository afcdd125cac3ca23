// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.security;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;

/**
 * Checks an identifier and secret (as sent with HTTP basic) with verify(identifier, secret); on success
 * the client's user is set.
 */
public abstract class SecretVerifier implements Verifier
{
	public abstract int verify(String identifier, char[] secret);

	public int verify(Request request, Response response)
	{
		ChallengeResponse credentials = request.getChallengeResponse();
		if (credentials == null || credentials.getIdentifier() == null)
			return RESULT_MISSING;
		int result = verify(credentials.getIdentifier(), credentials.getSecret());
		if (result == RESULT_VALID)
			request.getClientInfo().setUser(new User(credentials.getIdentifier()));
		return result;
	}

	/**
	 * Compares two secrets in constant time; false if either is null.
	 */
	public static boolean compare(char[] secret1, char[] secret2)
	{
		if (secret1 == null || secret2 == null)
			return false;
		int difference = secret1.length ^ secret2.length;
		for (int i = 0; i < Math.min(secret1.length, secret2.length); i++)
			difference |= secret1[i] ^ secret2[i];
		return difference == 0;
	}
}
