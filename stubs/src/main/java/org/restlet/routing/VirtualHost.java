// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.routing;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Restlet;

/**
 * The router of a component; an application attached to it gets a context of its own.
 */
public class VirtualHost extends Router
{
	public VirtualHost(Context context)
	{
		super(context);
	}

	@Override
	public TemplateRoute attach(String pathTemplate, Restlet target)
	{
		if (target instanceof Application && target.getContext() == null)
			target.setContext(new Context());
		return super.attach(pathTemplate, target);
	}
}
