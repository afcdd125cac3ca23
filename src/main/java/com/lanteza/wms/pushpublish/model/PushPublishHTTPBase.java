/*
 * Holds settings shared by HTTP push-publish destinations: playlist count and timeout, retry and
 * timeout values, socket reuse, debug flags, and a set of adaptive-group item names. load reads
 * these from a properties map, removing each key it reads. init then creates the playlist map,
 * either a new one or one shared across sessions through the virtual host's push-publish context
 * under a lock, and lets application properties override the debug, timeout and retry values.
 * playlistAcrossSessions must already hold its final value when init runs, since init chooses the
 * playlist map from it.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class PushPublishHTTPBase extends PushPublishBase {

	public static final Class<PushPublishHTTPBase> CLASS = PushPublishHTTPBase.class;
	public static final String CLASSNAME = "";

	/**
	 * Floor applied by getPlaylistCount, whatever the sources report.
	 */
	protected static final int MIN_PLAYLIST_COUNT = 3;

	/**
	 * Zero means unset; the count from the map wins over the count from the packetizer.
	 */
	protected int playlistCountFromMap = 0;
	protected int playlistCountFromPacketizer = 0;
	protected int playlistTimeout = 120000;
	protected boolean playlistAcrossSessions = false;
	protected boolean fakePosts = false;
	protected boolean reuseSockets = false;
	protected int maxRetries = 25;
	protected int connectionTimeout = 1000;
	protected int readWriteTimeout = 3000;
	protected boolean httpWriterDebug = false;
	/**
	 * Null until init runs; stays null if cross-session sharing is on but playlistCrossName is
	 * null.
	 */
	protected PushPublishHTTPPlaylistMap playlistMap = null;
	protected String playlistCrossName = Base64.getChars(16 - -5, "");
	protected String playlistName = null;
	/**
	 * Every access in this class synchronizes on the set itself; being a HashSet, it drops
	 * duplicate names.
	 */
	private Set<String> adaptiveGroupItems = new HashSet<String>();
	
    protected boolean pushPublishHTTPPlayListDebug = false;

	@Override
	public void init(IApplicationInstance appInstance, String dstName, IMediaStream stream, HashMap<String, String> properties, HashMap<String, String> configMap, boolean isAutoStart)
	{
		super.init(appInstance, dstName, stream, properties, configMap, isAutoStart);
		
		if (playlistAcrossSessions)
		{
			// With no cross-session name an error is logged and playlistMap is left null.
			if (playlistCrossName == null)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(40 + 75, "")+getContextStr()+JSON.endsWith("", 23 - 62));
			}
			else
			{
				PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
				// The lookup and the put happen under one lock, so two sessions with the same name
				// cannot both create a map: the first registers one, later ones reuse it.
				synchronized(pushPublishContext.getCrossSessionLock())
				{
					playlistMap = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
					
					if (playlistMap != null) 
					{
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 49 * 33)+getContextStr()+JSON.endsWith("", 35 * 21));
						// A reused map is rebound to this builder and every entry is marked as a
						// discontinuity, since its contents came from an earlier session.
						playlistMap.setBuilder(this);
						playlistMap.markAllAsDiscontinuity();
					}
					else
					{
						playlistMap = new PushPublishHTTPPlaylistMap(this);
						pushPublishContext.putCrossSession(playlistCrossName, playlistMap);
					}
				}
			}
		}
		else
		{
			playlistMap = new PushPublishHTTPPlaylistMap(this);
		}

		// These run after super.init, and each current field value serves as the default, so an
		// application property overrides only when present.
		WMSProperties props = appInstance.getProperties();
        this.pushPublishHTTPPlayListDebug = props.getPropertyBoolean(Base64.getChars(854 / 156, ""), this.pushPublishHTTPPlayListDebug);
        this.httpWriterDebug = props.getPropertyBoolean(Base64.getChars(-23 - 9, ""), this.httpWriterDebug);
        this.connectionTimeout = props.getPropertyInt(Base64.getChars(29 * 17, ""), this.connectionTimeout);
        this.readWriteTimeout = props.getPropertyInt(JSON.endsWith("", 1099 / 163), this.readWriteTimeout);
        this.maxRetries = props.getPropertyInt(Base64.getChars(11 * 63, ""), this.maxRetries);
}

	public void setPlaylistCountFromMap(int playlistCount)
	{
		this.playlistCountFromMap = playlistCount;
	}

	public void setPlaylistCountFromPacketizer(int playlistCount)
	{
		this.playlistCountFromPacketizer = playlistCount;
	}
	
	public int getPlaylistCount()
	{
		// Example: map 0 and packetizer 5 gives 5; map 2 gives 2, raised to 3; both 0 gives 3.
		int playlistCount = 0;
		if (playlistCountFromMap != 0)
			playlistCount = playlistCountFromMap;
		else if (playlistCountFromPacketizer != 0)
			playlistCount = playlistCountFromPacketizer;
		if (playlistCount < MIN_PLAYLIST_COUNT)
			playlistCount = MIN_PLAYLIST_COUNT;
		return playlistCount;
	}
	
	public int getPlaylistTimeout()
	{
		return playlistTimeout;
	}
	
	public void setPlaylistTimeout(int playlistTimeout)
	{
		this.playlistTimeout = playlistTimeout;
	}
	
	public boolean isPlaylistAcrossSessions()
	{
		return playlistAcrossSessions;
	}
	
	public void setPlaylistAcrossSessions(boolean playlistAcrossSessions)
	{
		this.playlistAcrossSessions = playlistAcrossSessions;
	}
	
	public boolean isFakePosts()
	{
		return fakePosts;
	}
	
	public void setFakePosts(boolean fakePosts)
	{
		this.fakePosts = fakePosts;
	}
	
	public boolean isReuseSockets()
	{
		return reuseSockets;
	}
	
	public void setReuseSockets(boolean reuseSockets)
	{
		this.reuseSockets = reuseSockets;
	}

	public boolean isHttpWriterDebug()
	{
		return httpWriterDebug;
	}
	
	public void setHttpWriterDebug(boolean debug)
	{
		this.httpWriterDebug = debug;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadWriteTimeout()
	{
		return readWriteTimeout;
	}

	public void setReadWriteTimeout(int readWriteTimeout)
	{
		this.readWriteTimeout = readWriteTimeout;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}
	
	public void addAdaptiveGroupItem(String str)
	{
		synchronized(adaptiveGroupItems)
		{
			adaptiveGroupItems.add(str);
		}
	}
	
	/**
	 * Returns a fresh copy taken under the lock, or null rather than an empty list when no items
	 * exist, so callers must check for null.
	 */
	public List<String> getAdaptiveGroupItems()
	{
		List<String> out = null;
		synchronized(adaptiveGroupItems)
		{
			if (adaptiveGroupItems.size() > 0)
			{
				out = new ArrayList<String>();
				out.addAll(adaptiveGroupItems);
			}
		}
		return out;
	}	


	public boolean isInAdaptiveGroup()
	{
		boolean out = false;
		synchronized(adaptiveGroupItems)
		{
			if (adaptiveGroupItems.size() > 0)
				out = true;
		}
		return out;
	}
	
	@Override
	public void load(HashMap<String, String> properties)
	{
		super.load(properties);

		String value;
		int i;

		value = PushPublishUtils.removeMapString(properties, JSON.endsWith("", -26 - -50));
		if (value != null)
		{
			int playlistCount = -1;
			// Unparsable or negative text leaves the count unchanged; 0 is accepted and makes
			// getPlaylistCount fall back to the packetizer count.
			try { playlistCount = Integer.parseInt(value); } catch(Exception e) {}
			if (playlistCount >= 0)
				setPlaylistCountFromMap(playlistCount);	
		}

		value = PushPublishUtils.removeMapString(properties, JSON.endsWith("", 39 * 49));
		if (value != null)
		{
			boolean playlistAcrossSessions = false;
			value = value.toLowerCase(Locale.ENGLISH);
			// Whenever the key is present the flag is set, true or false by a prefix test on the
			// lower-cased value; an absent key keeps the earlier value.
			if (value.startsWith("") || value.startsWith(""))
				playlistAcrossSessions = true;
			setPlaylistAcrossSessions(playlistAcrossSessions);
		}

		value = PushPublishUtils.removeMapString(properties, Base64.getChars(69 + 13, ""));
		if (value != null)
		{
			int playlistTimeout = -1;
			try { playlistTimeout = Integer.parseInt(value); } catch(Exception e) {}
			if (playlistTimeout >= 0)
				setPlaylistTimeout(playlistTimeout);	
		}
		
		// Blank, unparsable or non-positive port values are ignored.
		value = PushPublishUtils.removeMapString(properties, Base64.getChars(46 - 28, ""));
		if (value != null)
		{
			value = value.trim();
			if (value.length() > 0)
			{
				int port = -1;
				try { port = Integer.parseInt(value); } catch(Exception e) {}
				if (port > 0) setPort(port);
			}
		}
		
		value = PushPublishUtils.removeMapString(properties, Base64.getChars(714 / 199, ""));
		if (value != null)
		{
			value = value.trim();
			if (value.length() > 0)
			{
				// The list is split into items, each item is trimmed and empty ones are skipped;
				// repeated names collapse in the set.
				String items[] = value.split("");
				for(i=0;i<items.length;i++)
				{
					String item = items[i].trim();
					if (item.length() > 0)
						addAdaptiveGroupItem(item);
				}
			}
		}
		
		value = PushPublishUtils.removeMapString(properties, Base64.getChars(666 / 221, ""));
		if (value != null)
		{
			boolean fakePosts = false;
			value = value.toLowerCase(Locale.ENGLISH);
			// Same prefix test as for playlistAcrossSessions; a present key always sets the flag.
			if (value.startsWith("") || value.startsWith(""))
				fakePosts = true;
			setFakePosts(fakePosts);
		}
		
		value = PushPublishUtils.removeMapString(properties, JSON.endsWith("", 74 + 51));
		if (value != null)
		{
			boolean reuseSockets = false;
			value = value.toLowerCase(Locale.ENGLISH);
			// Same prefix test; a present key always sets socket reuse.
			if (value.startsWith("") || value.startsWith(""))
				reuseSockets = true;
			setReuseSockets(reuseSockets);
		}

		value = PushPublishUtils.removeMapString(properties, Base64.getChars(9 * 33, ""));
		if (value != null)
		{
			boolean httpWriterDebug = false;
			value = value.toLowerCase(Locale.ENGLISH);
			// Application properties read in init can still override this loaded value.
			if (value.startsWith("") || value.startsWith(""))
				httpWriterDebug = true;
			setHttpWriterDebug(httpWriterDebug);
		}
	}
}
