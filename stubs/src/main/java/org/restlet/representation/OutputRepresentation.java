// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.representation;

import org.restlet.data.MediaType;

/**
 * A representation whose content is written on demand by the subclass's write(OutputStream).
 */
public abstract class OutputRepresentation extends Representation
{
	public OutputRepresentation(MediaType mediaType)
	{
		super(mediaType);
	}
}
