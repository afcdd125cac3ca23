package com.lanteza.wms.mediacache.model;

import java.util.regex.Pattern;

/**
 * A media cache source name filter of an application: a source name, where '*' stands for any text.
 */
public class MediaCacheSourceFilter
{
	private Pattern pattern = null;

	public MediaCacheSourceFilter(String filterStr)
	{
		StringBuilder regex = new StringBuilder();
		// The -1 keeps trailing empty parts, so a trailing '*' still adds '.*'. For example,
		// "live*" matches "live" and "live2", regardless of case.
		for (String part : filterStr.split("\\*", -1))
		{
			if (regex.length() > 0 || filterStr.startsWith("*"))
				regex.append(".*");
			regex.append(Pattern.quote(part));
		}
		this.pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
	}

	public boolean isMatch(String sourceName)
	{
		// A null name never matches.
		return sourceName != null && pattern.matcher(sourceName).matches();
	}
}
