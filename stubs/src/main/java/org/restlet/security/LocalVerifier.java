// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.security;

/**
 * A verifier that knows each identifier's secret itself.
 */
public abstract class LocalVerifier extends SecretVerifier
{
	/**
	 * The secret of the identifier, null if unknown.
	 */
	public abstract char[] getLocalSecret(String identifier);

	@Override
	public int verify(String identifier, char[] secret)
	{
		char[] local = getLocalSecret(identifier);
		if (local == null)
			return RESULT_UNKNOWN;
		return compare(secret, local) ? RESULT_VALID : RESULT_INVALID;
	}
}
