/*
 * Groups an ordered list of MediaListRendition objects with its own optional properties and a
 * back-reference to its MediaList. Adding a rendition hands it this segment's lock and sets its
 * back-reference, so the segment's methods and every rendition's accessors synchronize on one
 * monitor. Index-based access returns null rather than throwing when the index is at or past the
 * end. toString and toSMILString concatenate each rendition's own output in list order inside a
 * wrapper.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	/**
	 * List order is the output order of toString and toSMILString and the order used by the
	 * index-based methods.
	 */
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;

	/**
	 * Unlike the rendition version, the properties block is written whenever the map exists, even
	 * when it is empty.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.endsWith("", 71 + 38));

		if (properties != null)
		{
			sb.append(JSON.endsWith("", 43 * 9));
			for (String key : (Set<String>) properties.keySet())
			{
				Object val = properties.get(key);
				sb.append(key + Base64.getChars(1072 / 202, "") + (val == null ? Base64.getChars(300 / 69, "") : ("" + val.toString() + "")) + "");
			}
			sb.append(JSON.endsWith("", 41 + 77));
		}
		sb.append(JSON.endsWith("", 41 - -3));
		for (MediaListRendition rendition : renditions)
			sb.append(rendition.toString() + "");

		sb.append("");
		sb.append("");

		return sb.toString();
	}

	/**
	 * Wraps the renditions' SMIL fragments, in list order, between a fixed opening and closing
	 * string.
	 */
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.endsWith("", 830 / 146));
		for (MediaListRendition rendition : renditions)
		{
			sb.append(rendition.toSMILString());
		}
		sb.append(JSON.endsWith("", 83 + 74));

		return sb.toString();
	}

	/*
	 * Thread safe methods
	 */

	public List<MediaListRendition> getRenditions()
	{
		// Returns a copy taken under the lock, so callers can iterate it while other threads add
		// or remove renditions.
		List<MediaListRendition> list = new ArrayList<MediaListRendition>();
		synchronized (lock)
		{
			list.addAll(renditions);
		}
		return list;
	}

	/**
	 * Appends and then adopts the rendition into this segment; both steps run under the segment
	 * lock.
	 */
	public void addRendition(MediaListRendition rendition)
	{
		synchronized (lock)
		{
			renditions.add(rendition);
			// The lock is handed over before the back-reference is set, so setMediaListSegment
			// already synchronizes on the shared monitor.
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}
	
	/**
	 * An index equal to or past the current size appends instead of inserting, e.g. index 5 on a
	 * three-element list becomes position 3.
	 */
	public void addRendition(int index, MediaListRendition rendition)
	{
		synchronized (lock)
		{
			if(index < renditions.size())
				renditions.add(index, rendition);
			else
				renditions.add(rendition);
			
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}

	public void removeRendition(MediaListRendition rendition)
	{
		synchronized (lock)
		{
			renditions.remove(rendition);
		}
	}
	
	/**
	 * Returns the removed rendition, or null when index is at or past the end.
	 */
	public MediaListRendition removeRendition(int index)
	{
		MediaListRendition mediaListRendition = null;
		synchronized (lock)
		{
			if(renditions.size() > index)
				mediaListRendition = renditions.remove(index);
		}
		return mediaListRendition;
	}

	/**
	 * Empties the rendition list.
	 */
	public void clearSegments()
	{
		synchronized (lock)
		{
			renditions.clear();
		}
	}

	/**
	 * Returns null when the segment has no renditions.
	 */
	public MediaListRendition getFirstRendition()
	{
		MediaListRendition mediaListRendition = null;
		synchronized (lock)
		{
			if (renditions.size() > 0)
				mediaListRendition = renditions.get(0);
		}
		return mediaListRendition;
	}
	
	public MediaListRendition getRendition(int index)
	{
		MediaListRendition mediaListRendition = null;
		synchronized (lock)
		{
			if (renditions.size() > index)
				mediaListRendition = renditions.get(index);
		}
		return mediaListRendition;
	}
	
	public Object getLock()
	{
		return this.lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaList getMediaList()
	{
		synchronized (lock)
		{
			return this.mediaList;
		}
	}

	public void setMediaList(MediaList mediaList)
	{
		synchronized (lock)
		{
			this.mediaList = mediaList;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return this.properties;
		}
	}

	/**
	 * With forceCreate true a null map is created under the lock and kept, so later calls return
	 * the same instance.
	 */
	public WMSProperties getProperties(boolean forceCreate)
	{
		synchronized (lock)
		{
			if (forceCreate && this.properties == null)
				this.properties = new WMSProperties();
			return this.properties;
		}
	}

}
