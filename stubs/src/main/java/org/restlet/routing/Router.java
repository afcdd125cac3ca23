// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.routing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;
import org.restlet.resource.Finder;

/**
 * Hands each call to the route whose template matches most of the path not yet matched (the earlier
 * route on a tie); no match answers 404. Routers and applications, which route further, match a prefix;
 * a filter matches as the Restlet it leads to; any other target (a Finder of a resource class, a plain
 * Restlet) matches only the whole remaining path.
 */
public class Router extends Restlet
{
	private final List<Route> routes = new CopyOnWriteArrayList<Route>();

	public Router()
	{
		this(null);
	}

	public Router(Context context)
	{
		super(context);
	}

	public List<Route> getRoutes()
	{
		return routes;
	}

	public TemplateRoute attach(String pathTemplate, Class<?> targetClass)
	{
		return attach(pathTemplate, new Finder(getContext(), targetClass));
	}

	public TemplateRoute attach(String pathTemplate, Restlet target)
	{
		return attach(pathTemplate, target, getMatchingMode(target));
	}

	private static int getMatchingMode(Restlet target)
	{
		if (target instanceof Filter)
			return getMatchingMode(((Filter) target).getNext());
		return target instanceof Router || target instanceof Application ? Template.MODE_STARTS_WITH : Template.MODE_EQUALS;
	}

	public TemplateRoute attach(String pathTemplate, Restlet target, int matchingMode)
	{
		TemplateRoute route = new TemplateRoute(this, pathTemplate, matchingMode, target);
		routes.add(route);
		return route;
	}

	/**
	 * Attaches a target that takes every call no other route matches better.
	 */
	public TemplateRoute attach(Restlet target)
	{
		return attach("", target, Template.MODE_STARTS_WITH);
	}

	@Override
	public void handle(Request request, Response response)
	{
		super.handle(request, response);
		Route best = null;
		int bestScore = -1;
		// Takes the best score; Restlet's router by default takes the first route whose score
		// reaches its required score.
		for (Route route : routes)
		{
			int score = route.score(request, response);
			if (score > bestScore)
			{
				best = route;
				bestScore = score;
			}
		}
		if (best == null)
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		else
			best.handle(request, response);
	}

	@Override
	public synchronized void start() throws Exception
	{
		for (Route route : routes)
			route.start();
		super.start();
	}

	@Override
	public synchronized void stop() throws Exception
	{
		for (Route route : routes)
			route.stop();
		super.stop();
	}
}
