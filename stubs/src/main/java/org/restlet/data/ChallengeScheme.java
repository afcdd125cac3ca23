// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.data;

/**
 * An authentication scheme; the technical name is the one used in the HTTP headers.
 */
public final class ChallengeScheme
{
	public static final ChallengeScheme HTTP_BASIC = new ChallengeScheme("HTTP_BASIC", "Basic");
	public static final ChallengeScheme HTTP_DIGEST = new ChallengeScheme("HTTP_DIGEST", "Digest");

	private final String name;
	private final String technicalName;

	private ChallengeScheme(String name, String technicalName)
	{
		this.name = name;
		this.technicalName = technicalName;
	}

	/**
	 * The scheme of an HTTP technical name ("Basic", "Digest"), null if unknown.
	 */
	public static ChallengeScheme valueOfTechnicalName(String technicalName)
	{
		if (HTTP_BASIC.technicalName.equalsIgnoreCase(technicalName))
			return HTTP_BASIC;
		if (HTTP_DIGEST.technicalName.equalsIgnoreCase(technicalName))
			return HTTP_DIGEST;
		// Only Basic and Digest are known here, while Restlet also defines other schemes, such as
		// NTLM.
		return null;
	}

	public String getName()
	{
		return name;
	}

	public String getTechnicalName()
	{
		return technicalName;
	}

	public String toString()
	{
		return name;
	}
}
