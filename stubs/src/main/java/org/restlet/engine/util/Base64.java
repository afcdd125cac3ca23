// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.engine.util;

/**
 * Base64 of bytes, through java.util.Base64.
 */
public final class Base64
{
	private Base64()
	{
	}

	public static String encode(byte[] bytes, boolean newlines)
	{
		return newlines ? java.util.Base64.getMimeEncoder().encodeToString(bytes) : java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String encoded)
	{
		return java.util.Base64.getMimeDecoder().decode(encoded);
	}
}
