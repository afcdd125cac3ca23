/*
 * Keeps a URL prefix that decides which URLs this media cache source handles, and a map of per-URL
 * info objects keyed by URL. Entries are added and removed under a lock on that map, and each
 * change is then reported to registered listeners outside the lock. Listeners live in a separate
 * list with its own lock.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCacheSourceBasic extends MediaCacheSourceBase
{
	protected String prefix = null;
	protected Map<String, IMediaCacheSourceBasicPerSourceInfo> perSourceInfos = null;
	protected List<IMediaCacheSourceBasicPerSourceInfoListener> perSourceInfoListeners = null;
	
	public MediaCacheSourceBasic()
	{
		super();
		perSourceInfos = new HashMap<String, IMediaCacheSourceBasicPerSourceInfo>();
		perSourceInfoListeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>();
	}
	
	public boolean canHandle(String url)
	{
		boolean isMatch = false;
        isMatch = url.startsWith(prefix);
        if (!isMatch && prefix.length() == 0)
        	isMatch = true;

        // Logs a debug line with the source name, the match result, the URL and the prefix.
        WMSLoggerFactory.getLogger(MediaCacheServerListener.class).debug(Base64.getChars(41 * 59,"") + getName() + Base64.getChars(662 / 173,"") + isMatch + Base64.getChars(21 + 124,"") + url + JSON.endsWith("", 37 * 43) + prefix);
		
        return isMatch;	    		
	}
	
	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	/**
	 * Returns the map itself, so callers who synchronize on it share the lock used by get, add and
	 * remove.
	 */
	public Object getPerSourceInfoLock()
	{
		return perSourceInfos;
	}
	
	public IMediaCacheSourceBasicPerSourceInfo getPerSourceInfo(String url)
	{
		synchronized(perSourceInfos)
		{
			return perSourceInfos.get(url);
		}
	}

	public void addPerSourceInfo(String url, IMediaCacheSourceBasicPerSourceInfo info)
	{
		synchronized(perSourceInfos)
		{
			// An existing entry for the same URL is replaced, and the listeners are still told of
			// an add.
			perSourceInfos.put(url, info);
		}
		notifyPerSourceListenerAdd(info);
	}

	public IMediaCacheSourceBasicPerSourceInfo removePerSourceInfo(String url)
	{
		IMediaCacheSourceBasicPerSourceInfo info = null;
		synchronized(perSourceInfos)
		{
			info = perSourceInfos.remove(url);
		}
		// Listeners are notified only when an entry was actually removed.
		if (info != null)
			notifyPerSourceListenerRemove(info);
		return info;
	}

	public void notifyPerSourceListenerAdd(IMediaCacheSourceBasicPerSourceInfo info)
	{
		ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> listeners = null;
		synchronized(perSourceInfoListeners)
		{
			// Copying the list under the lock and calling listeners outside it lets a callback add
			// or remove listeners without a ConcurrentModificationException.
			listeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}
		for(IMediaCacheSourceBasicPerSourceInfoListener listener : listeners)
		{
			listener.onPerSourceInfoAdd(info);
		}
	}

	public void notifyPerSourceListenerRemove(IMediaCacheSourceBasicPerSourceInfo info)
	{
		ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> listeners = null;
		synchronized(perSourceInfoListeners)
		{
			listeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}
		for(IMediaCacheSourceBasicPerSourceInfoListener listener : listeners)
		{
			listener.onPerSourceInfoRemove(info);
		}
	}
	
	public void addPerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.add(listener);
		}
	}
	
	public void removePerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.remove(listener);
		}
	}
	
}
