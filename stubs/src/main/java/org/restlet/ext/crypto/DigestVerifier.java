// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.ext.crypto;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.security.LocalVerifier;
import org.restlet.security.User;

/**
 * Checks HTTP digest credentials against the secret of a wrapped LocalVerifier. The wrapped algorithm
 * tells what that secret is: null for the password itself, "HTTP_DIGEST" for the digest
 * MD5(identifier:realm:password). Subclasses may instead override getLocalSecret or
 * getWrappedSecretDigest. A plain identifier and secret (not digest) are checked against getLocalSecret.
 */
public class DigestVerifier<T extends LocalVerifier> extends LocalVerifier
{
	private final DigestAuthenticator digestAuthenticator;
	private final T wrappedVerifier;
	private final String wrappedAlgorithm;

	public DigestVerifier(DigestAuthenticator digestAuthenticator, T wrappedVerifier, String wrappedAlgorithm)
	{
		this.digestAuthenticator = digestAuthenticator;
		this.wrappedVerifier = wrappedVerifier;
		this.wrappedAlgorithm = wrappedAlgorithm;
	}

	/**
	 * The secret of the identifier as the wrapped verifier holds it, null if unknown.
	 */
	@Override
	public char[] getLocalSecret(String identifier)
	{
		return wrappedVerifier == null ? null : wrappedVerifier.getLocalSecret(identifier);
	}

	/**
	 * MD5(identifier:realm:password) of the identifier, null if unknown.
	 */
	protected char[] getWrappedSecretDigest(String identifier)
	{
		char[] secret = getLocalSecret(identifier);
		if (secret == null)
			return null;
		if ("HTTP_DIGEST".equals(wrappedAlgorithm))
			return secret;
		return DigestUtils.toMd5(identifier + ":" + digestAuthenticator.getRealm() + ":" + new String(secret)).toCharArray();
	}

	@Override
	public int verify(Request request, Response response)
	{
		ChallengeResponse credentials = request.getChallengeResponse();
		if (credentials == null || credentials.getIdentifier() == null || credentials.getDigestResponse() == null)
			return RESULT_MISSING;
		String nonce = credentials.getServerNonce();
		if (!digestAuthenticator.isValidServerNonce(nonce))
			return RESULT_INVALID;
		if (!ChallengeResponse.requestUri(request.getResourceRef()).equals(credentials.getDigestRef()))
			return RESULT_INVALID;
		if (digestAuthenticator.isStaleServerNonce(nonce))
			return RESULT_STALE;
		char[] ha1 = getWrappedSecretDigest(credentials.getIdentifier());
		if (ha1 == null)
			return RESULT_UNKNOWN;
		String ha2 = DigestUtils.toMd5(request.getMethod().getName() + ":" + credentials.getDigestRef());
		String expected;
		if (credentials.getQuality() == null)
			expected = DigestUtils.toMd5(new String(ha1) + ":" + nonce + ":" + ha2);
		else
			expected = DigestUtils.toMd5(new String(ha1) + ":" + nonce + ":" + credentials.getServerNounceCount() + ":" + credentials.getClientNonce() + ":" + credentials.getQuality() + ":" + ha2);
		if (!compare(expected.toCharArray(), credentials.getDigestResponse().toCharArray()))
			return RESULT_INVALID;
		request.getClientInfo().setUser(new User(credentials.getIdentifier()));
		return RESULT_VALID;
	}
}
