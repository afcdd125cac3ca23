// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet;

import org.restlet.data.Parameter;
import org.restlet.util.Series;

/**
 * The settings a Restlet runs with: here the parameters (e.g. the key store settings of an HTTPS server).
 */
public class Context
{
	private final Series<Parameter> parameters = new Series<Parameter>(Parameter.class);

	public Series<Parameter> getParameters()
	{
		return parameters;
	}
}
