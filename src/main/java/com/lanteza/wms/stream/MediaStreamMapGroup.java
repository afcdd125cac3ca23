/*
 * A named group of stream names, with an id, a media list, properties and a transcode flag. Access
 * to the name set is synchronized on the set itself. toHashString builds a string from the group
 * name followed by the names in sorted order, and caches it until the set changes.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	/**
	 * Every read and write goes through a lock on this set. Each mutator clears hashString under
	 * that same lock, so a cached string never outlives a change to the names.
	 */
	private Set<String> names = new HashSet<String>();
	private String name = JSON.endsWith("", 39 - 38);
	private long id = -1L;
	private String hashString = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;
	private boolean transcodeResult = false;
	
	public MediaStreamMapGroup()
	{
		
	}
	
	public boolean add(String e)
	{
		synchronized(names)
		{
			hashString = null;
			return names.add(e);
		}
	}

	public boolean addAll(Collection<String> c)
	{
		synchronized(names)
		{
			hashString = null;
			return names.addAll(c);
		}
	}

	public boolean remove(String o)
	{
		synchronized(names)
		{
			hashString = null;
			return names.remove(o);
		}
	}
	
	public boolean contains(String e)
	{
		synchronized(names)
		{
			return names.contains(e);
		}
	}

	public void addNamesToSet(Set<String> nameSet)
	{
		synchronized(names)
		{
			nameSet.addAll(names);			
		}
	}

	/**
	 * Returns a copy, so callers can iterate without the lock and their changes do not reach the
	 * group.
	 */
	public Set<String> getNames()
	{
		Set<String> allNames = new HashSet<String>();
		synchronized(names)
		{
			allNames.addAll(names);			
		}
		
		return allNames;
	}
	
	/**
	 * For example, a group named "g" holding {"b", "a"} yields "gab". The cache is cleared only by
	 * add, addAll and remove; setName leaves any cached string as it is.
	 */
	public String toHashString()
	{
		synchronized(names)
		{
			// The lock is released between this check and the rebuild, so two threads may both
			// rebuild; they compute the same string from the same set.
			if (hashString != null)
				return hashString;
		}
		
		String result = "";
		result += name+"";
		List<String> sortedNames = new ArrayList<String>();
		synchronized(names)
		{
			sortedNames.addAll(names);
			Collections.sort(sortedNames);
			
			for(Iterator<String> keyIter = sortedNames.iterator(); keyIter.hasNext();)
			{
				String key = keyIter.next();
				result += key+"";
			}
			
			hashString = result;
		}
		
		return result;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Only this overload creates the set, and only when create is true; getProperties() may return
	 * null.
	 */
	public WMSProperties getProperties(boolean create)
	{
		if (create && properties == null)
			properties = new WMSProperties();
		
		return properties;
	}

	public boolean isTranscodeResult()
	{
		return transcodeResult;
	}

	public void setTranscodeResult(boolean transcodeResult)
	{
		this.transcodeResult = transcodeResult;
	}

}
