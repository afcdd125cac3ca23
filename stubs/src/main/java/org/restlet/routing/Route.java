// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.routing;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;

/**
 * A router's way to one target.
 */
public abstract class Route extends Filter
{
	protected Route(Router router, Restlet next)
	{
		super(router == null ? null : router.getContext(), next);
	}

	/**
	 * How well the call matches this route: the number of characters matched, or -1 for no match.
	 */
	public abstract int score(Request request, Response response);
}
