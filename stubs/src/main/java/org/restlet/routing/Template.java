// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.routing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.restlet.data.Reference;

/**
 * A URI template such as "/v2/servers/{serverName}/users/{userName}". A variable matches one or more
 * characters of a path segment (no '/'). MODE_EQUALS needs the whole text to match, MODE_STARTS_WITH
 * a prefix.
 */
public class Template
{
	public static final int MODE_STARTS_WITH = 1;
	public static final int MODE_EQUALS = 2;

	private static final Pattern variablePattern = Pattern.compile("\\{([^}]+)\\}");

	private final String pattern;
	private volatile int matchingMode;
	private final Pattern regex;
	private final List<String> variableNames = new ArrayList<String>();

	public Template(String pattern, int matchingMode)
	{
		this.pattern = pattern;
		this.matchingMode = matchingMode;
		StringBuilder regexText = new StringBuilder();
		Matcher m = variablePattern.matcher(pattern);
		int last = 0;
		while (m.find())
		{
			regexText.append(Pattern.quote(pattern.substring(last, m.start()))).append("([^/?#]+)");
			variableNames.add(m.group(1).trim());
			last = m.end();
		}
		regexText.append(Pattern.quote(pattern.substring(last)));
		this.regex = Pattern.compile(regexText.toString());
	}

	public String getPattern()
	{
		return pattern;
	}

	public void setMatchingMode(int matchingMode)
	{
		this.matchingMode = matchingMode;
	}

	/**
	 * An empty template to be equalled also takes the root path "/" (an HTTP request has no empty path).
	 */
	private final boolean isRoot(String text)
	{
		return pattern.isEmpty() && matchingMode == MODE_EQUALS && text.equals("/");
	}

	/**
	 * The number of characters of the text matched, or -1.
	 */
	public int match(String text)
	{
		if (isRoot(text))
			return 1;
		Matcher m = regex.matcher(text);
		boolean found = matchingMode == MODE_EQUALS ? m.matches() : m.lookingAt();
		return found ? m.end() : -1;
	}

	/**
	 * Matches the text and puts the decoded variable values into the map; the number of characters
	 * matched, or -1.
	 */
	public int parse(String text, Map<String, Object> variables)
	{
		if (isRoot(text))
			return 1;
		Matcher m = regex.matcher(text);
		boolean found = matchingMode == MODE_EQUALS ? m.matches() : m.lookingAt();
		if (!found)
			return -1;
		// Values are decoded here, unlike Restlet, where a variable leaves its value encoded
		// unless set to decode on parse.
		for (int i = 0; i < variableNames.size(); i++)
			variables.put(variableNames.get(i), Reference.decode(m.group(i + 1)));
		return m.end();
	}
}
