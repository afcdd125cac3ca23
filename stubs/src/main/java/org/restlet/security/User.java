// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.security;

/**
 * An authenticated user of a call.
 */
public class User
{
	private final String identifier;

	public User(String identifier)
	{
		this.identifier = identifier;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public String getName()
	{
		return identifier;
	}

	public String toString()
	{
		return identifier;
	}
}
