// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.security;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Checks the credentials of a call.
 */
public interface Verifier
{
	int RESULT_INVALID = -1;
	int RESULT_MISSING = 0;
	int RESULT_STALE = 1;
	int RESULT_UNKNOWN = 2;
	int RESULT_VALID = 4;

	int verify(Request request, Response response);
}
