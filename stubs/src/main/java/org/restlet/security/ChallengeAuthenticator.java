// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.security;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

/**
 * Lets a call through only if its credentials are of the scheme and the verifier accepts them; otherwise
 * answers 401 with a challenge of the scheme for the realm.
 */
public class ChallengeAuthenticator extends Filter
{
	private final ChallengeScheme scheme;
	private final String realm;
	private volatile Verifier verifier;

	public ChallengeAuthenticator(Context context, ChallengeScheme scheme, String realm)
	{
		super(context);
		this.scheme = scheme;
		this.realm = realm;
	}

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setVerifier(Verifier verifier)
	{
		this.verifier = verifier;
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		int result = Verifier.RESULT_MISSING;
		if (request.getChallengeResponse() != null && scheme.equals(request.getChallengeResponse().getScheme()) && verifier != null)
			result = verifier.verify(request, response);
		request.getClientInfo().setAuthenticated(result == Verifier.RESULT_VALID);
		if (result == Verifier.RESULT_VALID)
			return CONTINUE;
		challenge(response, result == Verifier.RESULT_STALE);
		return STOP;
	}

	/**
	 * Answers 401 with this authenticator's challenge.
	 */
	public void challenge(Response response, boolean stale)
	{
		response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		response.getChallengeRequests().add(createChallengeRequest(stale));
	}

	protected ChallengeRequest createChallengeRequest(boolean stale)
	{
		return new ChallengeRequest(scheme, realm);
	}
}
