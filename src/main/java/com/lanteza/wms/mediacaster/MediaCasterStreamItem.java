package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One pulled stream of an application instance: holds its media caster, counts the locks that keep it
 * up and the players that watch it, and shuts the media caster down once nothing uses it any more.
 */
public class MediaCasterStreamItem
{
	private long uniqueId = 0;
	private String mediaCasterId = null;
	private String streamExt = null;
	private MediaCasterItem mediaCasterDef = null;
	private MediaCasterStreamMap streamMap = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	private IMediaCaster mediaCaster = null;
	private int lockCount = 0;
	private Set<IMediaStreamPlay> players = new HashSet<IMediaStreamPlay>();
	private long lastUseTime = System.currentTimeMillis();
	private boolean valid = true;
	private Object lock = new Object();

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	/**
	 * Must be called before any other method, since getAppInstance goes through streamMap.
	 */
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterDef = mediaCasterDef;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	private IApplicationInstance getAppInstance()
	{
		return streamMap.getApplicationInstance();
	}

	// starts the media caster on first use; the caster connects to its source in init
	private IMediaCaster startMediaCaster()
	{
		IMediaCaster newMediaCaster = null;
		synchronized(lock)
		{
			// An item holds at most one caster, so the existing one is returned. Nothing starts
			// once the item is invalid or has no definition, and the result may then be null.
			if (mediaCaster != null || !valid || mediaCasterDef == null)
				return mediaCaster;
			newMediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterDef, getAppInstance(), mediaCasterId, streamExt);
			mediaCaster = newMediaCaster;
		}
		// The create notice goes out after the lock is released, so listeners can call back into
		// this item.
		if (newMediaCaster != null)
			((ApplicationInstance)getAppInstance()).notifyMediaCasterCreate(newMediaCaster);
		return newMediaCaster;
	}

	/**
	 * Each acquire must be matched by one release. While lockCount is above zero, the watchdog
	 * never treats the item as idle.
	 */
	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
			lastUseTime = System.currentTimeMillis();
		}
		startMediaCaster();
	}

	public void release()
	{
		synchronized(lock)
		{
			// Extra releases are ignored, so the count never drops below zero.
			if (lockCount > 0)
				lockCount--;
			lastUseTime = System.currentTimeMillis();
		}
	}

	// starts the media caster without holding it: it stays up for the keep alive time unless someone locks it
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			lastUseTime = System.currentTimeMillis();
		}
		startMediaCaster();
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		synchronized(lock)
		{
			// players is a set, so registering a player twice stores it once, but it is still
			// registered on the caster again.
			players.add(player);
			lastUseTime = System.currentTimeMillis();
		}
		IMediaCaster caster = startMediaCaster();
		if (caster != null)
		{
			caster.registerPlayer(player);
			((ApplicationInstance)getAppInstance()).notifyMediaCasterRegisterPlayer(caster, player);
		}
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster caster = null;
		boolean removed = false;
		synchronized(lock)
		{
			// Only a player that was in the set is unregistered from the caster, so a second call
			// for the same player does nothing.
			removed = players.remove(player);
			lastUseTime = System.currentTimeMillis();
			caster = mediaCaster;
		}
		if (removed && caster != null)
		{
			caster.unregisterPlayer(player);
			((ApplicationInstance)getAppInstance()).notifyMediaCasterUnRegisterPlayer(caster, player);
		}
	}

	/**
	 * Runs the media caster's watchdog; answers true once the item has been idle (no lock, no player) for
	 * longer than the keep alive time and has been shut down, so that the map drops it.
	 */
	public boolean doWatchdog()
	{
		IMediaCaster caster = null;
		boolean idle = false;
		synchronized(lock)
		{
			// An item already made invalid, by shutdown or setValid, reports itself done so the
			// map drops it.
			if (!valid)
				return true;
			caster = mediaCaster;
			// For example, with a keep alive of 2000 ms and a last use 2500 ms ago, the item is
			// idle. With no definition, any time at all without use counts as idle.
			if (lockCount <= 0 && players.isEmpty())
				idle = System.currentTimeMillis() - lastUseTime > (mediaCasterDef == null ? 0 : mediaCasterDef.getKeepAliveTime());
			// valid is cleared under the lock, so a concurrent acquire cannot start a new caster
			// while this one shuts down.
			if (idle)
				valid = false;
		}

		if (idle)
		{
			shutdown(true);
			return true;
		}

		// a media caster that could not be created is tried again while the stream is in use
		if (caster == null)
			startMediaCaster();
		else
			caster.doWatchdog();
		return false;
	}

	// drops the media caster and starts a new one if the stream is still in use
	public void reset()
	{
		IMediaCaster caster = null;
		boolean inUse = false;
		synchronized(lock)
		{
			caster = mediaCaster;
			// Clearing the field lets startMediaCaster create the replacement.
			mediaCaster = null;
			inUse = lockCount > 0 || !players.isEmpty();
		}
		if (caster != null)
			stopMediaCaster(caster, false);
		if (!inUse)
			return;
		IMediaCaster newCaster = startMediaCaster();
		if (newCaster != null)
		{
			List<IMediaStreamPlay> playerList = null;
			synchronized(lock)
			{
				// The players are copied under the lock and registered outside it, so the caster's
				// registerPlayer runs without this item's lock held.
				playerList = new ArrayList<IMediaStreamPlay>(players);
			}
			for(IMediaStreamPlay player : playerList)
				newCaster.registerPlayer(player);
		}
	}

	/**
	 * Makes the item invalid for good unless setValid reverses it. The method waits for the caster
	 * to finish only when the call does not come from the watchdog.
	 */
	public void shutdown(boolean fromWatchdog)
	{
		IMediaCaster caster = null;
		synchronized(lock)
		{
			valid = false;
			caster = mediaCaster;
			mediaCaster = null;
			players.clear();
		}
		if (caster != null)
			stopMediaCaster(caster, !fromWatchdog);
	}

	/**
	 * The destroy notice is sent even when the caster's shutdown threw.
	 */
	private void stopMediaCaster(IMediaCaster caster, boolean waitForComplete)
	{
		try
		{
			caster.shutdown(waitForComplete);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.shutdown["+mediaCasterId+"]", e);
		}
		((ApplicationInstance)getAppInstance()).notifyMediaCasterDestroy(caster);
	}

	public IMediaCaster getMediaCaster()
	{
		synchronized(lock)
		{
			return mediaCaster;
		}
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public int getLockCount()
	{
		synchronized(lock)
		{
			return lockCount;
		}
	}

	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}

	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}

	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}
}
