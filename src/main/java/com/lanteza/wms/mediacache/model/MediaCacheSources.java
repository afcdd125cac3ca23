package com.lanteza.wms.mediacache.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The media cache's sources by name, in the order they were added; a media name goes to the first
 * source that can handle it.
 */
public class MediaCacheSources
{
	private Map<String, IMediaCacheSource> sources = new LinkedHashMap<String, IMediaCacheSource>();

	public void addSource(String sourceName, IMediaCacheSource source)
	{
		// Adding under a name that is already there replaces the source but keeps its original
		// place in the order.
		sources.put(sourceName, source);
	}

	/**
	 * Returns the first source, in the order they were added, whose canHandle accepts the name, or
	 * null when none does.
	 */
	public IMediaCacheSource getSource(String mediaName)
	{
		for (IMediaCacheSource source : sources.values())
		{
			if (source.canHandle(mediaName))
				return source;
		}
		return null;
	}

	public IMediaCacheSource getSourceByName(String sourceName)
	{
		return sources.get(sourceName);
	}

	public List<String> getSourceNames()
	{
		// A copy: changing the returned list leaves the sources untouched.
		return new ArrayList<String>(sources.keySet());
	}
}
