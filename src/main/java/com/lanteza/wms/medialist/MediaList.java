/*
 * Holds an ordered list of segments together with a name, a title and an optional property set,
 * all guarded by one lock object. addSegment passes that same lock and a back-reference to each
 * segment, so the list and its segments synchronize on one monitor. Most mutators and accessors
 * hold the lock, and getSegment() hands out a copy so callers can iterate without it. toString and
 * toSMILString build text from the segments in list order.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaList
{
	protected String name = null;
	protected String title = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	protected Object lock = new Object();

	public MediaList()
	{
	}
	
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(JSON.endsWith("", 33 * 27));
		str.append(Base64.getChars(13 * 7, "")+name+Base64.getChars(52 - 41, ""));
		
		if (properties != null)
		{
			str.append(JSON.endsWith("", 37 - 10));
			for(String key : (Set<String>) properties.keySet())
			{
				Object valObj = properties.get(key);
				// A null property value is written as a fixed placeholder instead of calling
				// toString on it.
				String valStr = (valObj==null) ? JSON.endsWith("", 60 - -15) : ""+valObj.toString()+"";
				str.append(key+Base64.getChars(388 / 75, "")+valStr+"");
			}
			str.append(Base64.getChars(768 / 154, ""));
		}
		
		str.append(JSON.endsWith("", 57 * 11));
		Iterator<MediaListSegment> segments = this.segments.iterator();
		while(segments.hasNext())
			str.append(segments.next().toString()+"");
		str.append("");


		str.append("");
		return str.toString();
	}

	public String toSMILString()
	{
		StringBuffer str = new StringBuffer();
		str.append(Base64.getChars(59 * 61, ""));
		for(MediaListSegment segment : segments)
			str.append(segment.toSMILString());
		str.append(Base64.getChars(13 * 19, ""));
		return str.toString();
	}
	
	/**
	 * Unlike clearSegments, this also drops the property set, so getProperties returns null
	 * afterwards until getProperties(true) recreates it.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			segments.clear();
			properties = null;
		}
	}

	public List<MediaListSegment> getSegment()
	{
		// Copies the segments under the lock, so changes to the returned list do not affect this
		// media list.
		List<MediaListSegment> arr = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			arr.addAll(segments);
		}
		return arr;
	}
	
	public void addSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}
	
	public void addSegment(int position, MediaListSegment segment)
	{
		synchronized(lock)
		{
			// A position at or past the end appends instead of throwing; a negative position still
			// throws IndexOutOfBoundsException from ArrayList.add.
			if (position < segments.size())
				segments.add(position,segment);
			else
				segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	/**
	 * Removes by equals, and leaves the segment's lock and media-list reference as they were.
	 */
	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.remove(segment);
		}
	}

	public MediaListSegment removeSegment(int segmentIndex)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			// An index past the end returns null; a negative index throws from ArrayList.
			if (segments.size() > segmentIndex)
				segment = segments.remove(segmentIndex);
		}
		return segment;
	}
	
	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}
	
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > 0)
				segment = segments.get(0);
		}
		return segment;
	}
	
	public MediaListSegment getSegment(int segmentIndex)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > segmentIndex)
				segment = segments.get(segmentIndex);
		}
		return segment;
	}

	/**
	 * Exposes the shared monitor so a caller can hold it across several calls.
	 */
	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties() {
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean create) {
		synchronized(lock)
		{
			// The property set is created lazily under the lock, so concurrent callers asking to
			// create it get the same instance.
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
}
