// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.util;

import java.nio.charset.Charset;

/**
 * Charset helpers.
 */
public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
