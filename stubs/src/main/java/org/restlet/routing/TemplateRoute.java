// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.routing;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Reference;

/**
 * A route chosen by matching a URI template against the part of the path not yet matched. On the way
 * through, the template's variables become request attributes and the matched part joins the base.
 */
public class TemplateRoute extends Route
{
	private final Template template;

	public TemplateRoute(Router router, String pathTemplate, int matchingMode, Restlet next)
	{
		super(router, next);
		this.template = new Template(pathTemplate, matchingMode);
	}

	public Template getTemplate()
	{
		return template;
	}

	@Override
	public int score(Request request, Response response)
	{
		return template.match(request.getResourceRef().getRemainingPart());
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		Reference ref = request.getResourceRef();
		String remaining = ref.getRemainingPart();
		int matched = template.parse(remaining, request.getAttributes());
		if (matched < 0)
			return STOP;
		Reference base = ref.getBaseRef();
		String basePath = base == null ? "" : base.getPath();
		Reference newBase = new Reference((base == null || base.getHostIdentifier(false) == null ? "" : base.getHostIdentifier(false)) + basePath + remaining.substring(0, matched));
		ref.setBaseRef(newBase);
		return CONTINUE;
	}
}
