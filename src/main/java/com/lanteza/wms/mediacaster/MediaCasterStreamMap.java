/*
 * Keeps an application instance's registry of media caster stream items, keyed by an id string
 * built from stream name, packetizer and repeater, plus a side map from a player's source key to
 * the id that player is attached to. Callers get items through the acquire overloads or
 * acquireAndRelease, which strip the extension, build the id and find or create the item. Players
 * move between items through registerPlayer and unregisterPlayer. Both maps are guarded by one
 * read/write lock borrowed from the application instance. doWatchdog and shutdown copy items under
 * that lock and call into the items only after releasing it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every map read holds the shared read lock and every map change holds the write lock; exceptions
 * inside a locked block are logged and the default result (0, null or an empty list) is returned.
 */
public class MediaCasterStreamMap 
{
	private IApplicationInstance applicationInstance = null;
	/**
	 * Each id maps to at most one item; an entry whose item reports isValid false is overwritten
	 * by getOrCreateItem on the next lookup of that id.
	 */
	private Map<String, MediaCasterStreamItem> mediaCasterItems = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Keys come from getPlayerSrcKey and values are ids in mediaCasterItems; only keys above zero
	 * are ever stored.
	 */
	private Map<Long, String> mediaCasterIdsBySrc = new HashMap<Long, String>();
	/**
	 * This lock is not created here but taken from the application instance, so any other code
	 * holding the clients lock also excludes this map's readers and writers.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Only incremented inside getOrCreateItem under the write lock, so each new item gets a
	 * distinct number that doWatchdog uses to tell a replaced item from the dead one.
	 */
	private long lastUniqueId = 0;
	
	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
		// The lock must be assigned here before any other method runs, since every method locks it
		// without a null check.
		this.lock = applicationInstance.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}

	public int getMediaCasterCount()
	{
		int count = 0;
		lock.readLock().lock();
		
		try
		{
			count = mediaCasterItems.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 48 - 39), e);
		}
		finally
		{
		    lock.readLock().unlock();			
		}
		
		return count;
	}

	
	/**
	 * Returns null rather than an empty list when the map is empty, so callers must check for
	 * null; a non-null result is a copy that later map changes do not affect.
	 */
	public List<MediaCasterStreamItem> getMediaCasterStreamItems()
	{
		List<MediaCasterStreamItem> items = null;
		
		lock.readLock().lock();
		
		try
		{
			if (mediaCasterItems.size() > 0)
			{
				items = new ArrayList<MediaCasterStreamItem>(); 
				items.addAll(mediaCasterItems.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 13 * 13), e);
		}
		finally
		{
		    lock.readLock().unlock();			
		}

		return items;
	}


	/**
	 * Runs each item's own watchdog and drops from the map the items that report true.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> mediaCasterStreamItems = null;
		
		lock.readLock().lock();
		
		try
		{
			// A snapshot lets the item watchdogs, and the validator callbacks, run without the
			// read lock held.
			mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>(mediaCasterItems.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars(36 - 22, ""), e);
		}
		finally
		{
		    lock.readLock().unlock();			
		}
		
		List<MediaCasterStreamItem> deadStreamItems = new ArrayList<MediaCasterStreamItem>();

		if (mediaCasterStreamItems != null)
		{
			// The validator's start and stop calls bracket the whole pass, and they run even when
			// the snapshot is empty.
			IMediaCasterValidateMediaCaster validateModule = applicationInstance.getMediaCasterValidator();

			if (validateModule != null)
				validateModule.onValidateMediaCastersStart(applicationInstance);

			for(MediaCasterStreamItem mediaCasterStreamItem : mediaCasterStreamItems)
			{
				if (mediaCasterStreamItem.doWatchdog())
					deadStreamItems.add(mediaCasterStreamItem);
			}

			if (validateModule != null)
				validateModule.onValidateMediaCastersStop(applicationInstance);
		}
			
		// The write lock is taken only when there is something to remove, so a pass with no dead
		// items never blocks writers.
		if (deadStreamItems.size() > 0)
		{
			lock.writeLock().lock();
			
			try
			{
				for(MediaCasterStreamItem mediaCasterStreamItem : deadStreamItems)
				{
					String streamKey = mediaCasterStreamItem.getMediaCasterId();
					MediaCasterStreamItem deadMediaCasterStreamItem = mediaCasterItems.get(streamKey);
	        		// Removes the entry only if it is still the same object by unique id; if
	        		// getOrCreateItem replaced dead item 3 with new item 4 under the same id
	        		// meanwhile, item 4 stays.
	        		if (deadMediaCasterStreamItem != null && deadMediaCasterStreamItem.getUniqueId() == mediaCasterStreamItem.getUniqueId())
	        			mediaCasterItems.remove(streamKey);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 344 / 81), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Empties both maps in one write-locked step, then shuts each removed item down outside the
	 * lock.
	 */
	public void shutdown(boolean fromWatchdog)
	{
		List<MediaCasterStreamItem> items = null;
		
		lock.writeLock().lock();
		
		try
		{
			items = new ArrayList<MediaCasterStreamItem>(); 
			items.addAll(mediaCasterItems.values());
			mediaCasterItems.clear();
			mediaCasterIdsBySrc.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars(753 / 144, ""), e);
		}
		finally
		{
		    lock.writeLock().unlock();			
		}
			
		if (items != null)
		{
			// Each shutdown is wrapped separately, so one failing item is logged and the remaining
			// items are still shut down.
			for(MediaCasterStreamItem item : items)
			{
				try
				{
					item.shutdown(fromWatchdog);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 13 - 62), e);
				}
			}
		}
	}

	
	/**
	 * Builds the id from the player's parent stream, with the same getIdString formula that
	 * getMediaCaster and acquire use, so a player lands on the same key as a caller acquiring that
	 * stream.
	 */
	private final String buildIdFromPlay(IMediaStreamPlay mediaStreamPlayer, MediaCasterItem mediaCasterDef)
	{
		// build a full name from stream name, packetizer and repeater
		IMediaStream mediaStream = mediaStreamPlayer.getParent();
		return MediaCasterItem.getIdString(mediaStream.getName(), mediaStream.getLiveStreamPacketizer(), mediaStream.getLiveStreamRepeater());
	}
	
	private final String buildId(String streamName, String streamPacketizer, String streamRepeater, MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(streamName, streamPacketizer, streamRepeater);
	}
	
	
	/**
	 * Returns the ids (map keys), never null; empty when no items exist.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> items = new ArrayList<String>(); 

		lock.readLock().lock();
		
		try
		{
			items.addAll(mediaCasterItems.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 39 * 33), e);
		}
		finally
		{
		    lock.readLock().unlock();			
		}

		return items;
	}
	
	
	/**
	 * Lookup, validity check, creation and insertion all happen under one write lock, so
	 * concurrent callers asking for the same id receive the same item. With lastUniqueId at 5, a
	 * miss creates item 6 and stores it under id.
	 */
	private final MediaCasterStreamItem getOrCreateItem(String id, String streamExt, MediaCasterItem mediaCasterDef, String streamPacketizer, String streamRepeater)
	{
		MediaCasterStreamItem item = null;
			
		lock.writeLock().lock();

		try
		{
			item = mediaCasterItems.get(id);
			if (item != null && !item.isValid())
				item = null;
				
			if (item == null)
			{
				lastUniqueId++;
				item = new MediaCasterStreamItem(lastUniqueId);
				item.init(id, streamExt, mediaCasterDef, this, streamPacketizer, streamRepeater);
				
				mediaCasterItems.put(id, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars(17 + 95, ""), e);
		}
		finally
		{
		    lock.writeLock().unlock();			
		}
		
		return item;
	}

	
	/**
	 * Same as the three-argument form with no packetizer and no repeater.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		return getMediaCaster(streamName, null, null);
	}
	
	/**
	 * Only looks up and never creates. Unlike acquire, the name is used as given, with no
	 * extension stripped, when building the id.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String streamPacketizer, String streamRepeater)
	{
		String id = MediaCasterItem.getIdString(streamName, streamPacketizer, streamRepeater);
		MediaCasterStreamItem item = null;
		lock.readLock().lock();
		
		try
		{
			item = mediaCasterItems.get(id);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 52 - -8) + id + Base64.getChars(811 / 187, ""), e);
		}
		finally
		{
		    lock.readLock().unlock();			
		}
		
		return item;
	}
		
	public MediaCasterStreamItem acquire(String streamName, String streamPacketizer, String streamRepeater)
	{
		// The String cast selects the overload that resolves the caster definition from a stream
		// type; a null type then falls back to the application's stream type.
		return acquire(streamName, streamPacketizer, streamRepeater, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String)null, (String)null, (String)null);
	}
		
	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterDef)
	{
		return acquire(streamName, null, null, mediaCasterDef);
	}

	/**
	 * Splits the name into base name and extension with decodeStreamExtension, builds the id from
	 * the base name, finds or creates the item, then calls acquire on it after the map lock is
	 * released.
	 */
	public MediaCasterStreamItem acquire(String streamName, String streamPacketizer, String streamRepeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem item = null;
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT); 
		String streamNameNoExt = parts[0];
		String streamExt = parts[1];

		
		// parse name and channel	
		boolean isWriteChannelInName = streamNameNoExt.indexOf(JSON.endsWith("", 15 * 31)) >= 0;
		int writeChannelIdx = streamNameNoExt.indexOf("");
		if (!isWriteChannelInName && writeChannelIdx >= 0)
		{
			String writeChannel = streamNameNoExt.substring(writeChannelIdx+1);
			// FIXME - do something with the write channel?
			streamNameNoExt = streamNameNoExt.substring(0, writeChannelIdx);
		}
		
		String id = buildId(streamNameNoExt, streamPacketizer, streamRepeater, mediaCasterDef);
		item = getOrCreateItem(id, streamExt, mediaCasterDef, streamPacketizer, streamRepeater);
		
		if (item != null)
			item.acquire();
		
		return item;
	}
	
	/**
	 * Follows the same path as the acquire overload with an explicit definition, but calls
	 * acquireAndRelease on the item instead of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String streamPacketizer, String streamRepeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem item = null;
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT); 
		String streamNameNoExt = parts[0];
		String streamExt = parts[1];
		
		// parse name and channel	
		boolean isWriteChannelInName = streamNameNoExt.indexOf(Base64.getChars(61 * 13, "")) >= 0;
		int writeChannelIdx = streamNameNoExt.indexOf("");
		if (!isWriteChannelInName && writeChannelIdx >= 0)
		{
			String writeChannel = streamNameNoExt.substring(writeChannelIdx+1);
			// FIXME - do something with the write channel?
			streamNameNoExt = streamNameNoExt.substring(0, writeChannelIdx);
		}
		
		String id = buildId(streamNameNoExt, streamPacketizer, streamRepeater, mediaCasterDef);
		item = getOrCreateItem(id, streamExt, mediaCasterDef, streamPacketizer, streamRepeater);
		
		if (item != null)
			item.acquireAndRelease();
		
		return item;		
	}
	
	public MediaCasterStreamItem acquire(String streamName, String streamType)
	{
		return acquire(streamName, null, null, streamType);
	}


	/**
	 * Resolves the caster definition in a chain: stream type (or the application default), then
	 * the virtual host's stream definition, then a property naming the caster, then the virtual
	 * host's caster definition. Any missing link is logged and null is returned without creating
	 * an item.
	 */
	public MediaCasterStreamItem acquire(String streamName, String streamPacketizer, String streamRepeater, String streamType)
	{
		MediaCasterStreamItem item = null;
		
		// parse name and extension	
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT); 
		String streamNameNoExt = parts[0];
		String streamExt = parts[1];
		
		// parse name and channel	
		boolean isWriteChannelInName = streamNameNoExt.indexOf(JSON.endsWith("", 115 + 46)) >= 0;
		int writeChannelIdx = streamNameNoExt.indexOf("");
		if (!isWriteChannelInName && writeChannelIdx >= 0)
		{
			String writeChannel = streamNameNoExt.substring(writeChannelIdx+1);
			// FIXME - do something with the write channel?
			streamNameNoExt = streamNameNoExt.substring(0, writeChannelIdx);
		}

		// fetch the stream def by type to find the appropriate media caster 
		IVHost vhost = applicationInstance.getVHost();
		if (streamType == null)		// default to the application's stream type
			streamType = applicationInstance.getStreamType();
		StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars(532 / 109, "") + streamType);
		}
		else
		{
			String mediaCasterName = null;
			// fetch the media caster for this stream
			WMSProperties props = streamDef.getProperties();
			if (props != null)
				mediaCasterName = props.getPropertyStr(Base64.getChars(58 - -51, ""), mediaCasterName);
			if (mediaCasterName == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars(1545 / 245, "") + streamType);	
			}
			else
			{
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars(23 * 5, "") + mediaCasterName);
				}
				else
				{			
					String id = buildId(streamNameNoExt, streamPacketizer, streamRepeater, mediaCasterDef);
					item = getOrCreateItem(id, streamExt, mediaCasterDef, streamPacketizer, streamRepeater);
					
					if (item != null)
						item.acquire();
				}
			}
		}

		return item;
	}
	

	/**
	 * Only releases the item; the map entry stays even when no holders remain, unlike release with
	 * checkCount true.
	 */
	public void release(MediaCasterStreamItem item)
	{
		item.release();
	}
	
	
	/**
	 * Release, count check and removal happen under the write lock, so getOrCreateItem cannot hand
	 * out the item between them. With lock count 1, release brings it to 0, so the item is marked
	 * invalid, removed and shut down.
	 */
	public void release(MediaCasterStreamItem item, boolean checkCount)
	{
		boolean doUnregister = false;
		
		lock.writeLock().lock();
		
		try
		{
			item.release();
			
			if (checkCount)
			{
				int count = item.getLockCount();
				if (count == 0)
				{
					// Marking it invalid makes getOrCreateItem replace rather than reuse it if the
					// same object is ever found again.
					item.setValid(false);
					mediaCasterItems.remove(item.getMediaCasterId());
					doUnregister = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 22 - 52), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		// Shutdown runs after the lock is released so the item's own work does not hold up other
		// map users.
		if (doUnregister)
			item.shutdown(false);
	}
	
	
	/**
	 * Removes whatever entry is stored under this item's id; unlike doWatchdog, it does not
	 * compare unique ids.
	 */
	public void remove(MediaCasterStreamItem item)
	{
		lock.writeLock().lock();
		
		try 
		{
			mediaCasterItems.remove(item.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars(17 * 37, ""), e);
		}
		finally
		{
		    lock.writeLock().unlock();			
		}
	}
	
	
	/**
	 * Keys of zero or below return null without locking; getPlayerSrcKey yields -1 for a player
	 * without a parent stream.
	 */
	public String streamSrcToMediaCaster(long playSrcKey)
	{
		String id = null;
		if (playSrcKey <= 0)
			return id;

		lock.readLock().lock();
		
		try
		{
			id = mediaCasterIdsBySrc.get(new Long(playSrcKey));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 15 - -58), e);
		}
		finally
		{
		    lock.readLock().unlock();			
		}

		return id;
	}
	
	/**
	 * Overwrites any previous id for the same key, so a player is mapped to one id at a time.
	 */
	public void addStreamSrcToMediaCaster(long playSrcKey, String id)
	{
		if (playSrcKey <= 0)
			return;
		
		lock.writeLock().lock();

		try
		{
			mediaCasterIdsBySrc.put(new Long(playSrcKey), id);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 1099 / 234), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void clearStreamSrcToMediaCaster(long playSrcKey)
	{
		if (playSrcKey <= 0)
			return;
		
		lock.writeLock().lock();

		try
		{
			mediaCasterIdsBySrc.remove(new Long(playSrcKey));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 122 + 123), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Puts the client id in the high 32 bits and adds the stream source. Source 7 with client 3
	 * gives 3 × 4294967296 + 7 = 12884901895; with no client the key is just the source.
	 */
	private final long getPlayerSrcKey(IMediaStreamPlay mediaStreamPlayer)
	{
		long playSrcKey = -1;
		
		if (mediaStreamPlayer != null)
		{
			IMediaStream mediaStream = mediaStreamPlayer.getParent();
			if (mediaStream != null)
			{
				playSrcKey = mediaStream.getSrc();
				IClient client = mediaStream.getClient();
				if (client != null)
					playSrcKey = playSrcKey+((long)client.getClientId()<<32);
			}
		}
		
		return playSrcKey;  
	}
	
	/**
	 * A null on either side counts as different, so a player with no recorded id always goes
	 * through the registration branch.
	 */
	private final boolean isSameId(String id1, String id2)
	{
		if (id1 == null)
			return false; 
		if (id2 == null)
			return false; 
		
		return id1.equals(id2);
	}
		
	
	/**
	 * Does nothing when the player's recorded id already matches the id built from its current
	 * stream. Otherwise it detaches the player from the old item, attaches it to the new one and
	 * records the new id.
	 */
	public void registerPlayer(IMediaStreamPlay mediaStreamPlayer, MediaCasterItem mediaCasterDef)
	{
		long playSrcKey = getPlayerSrcKey(mediaStreamPlayer);
		String curId = streamSrcToMediaCaster(playSrcKey);
		String newId = buildIdFromPlay(mediaStreamPlayer, mediaCasterDef); 
		String streamExt = mediaStreamPlayer.getParent().getExt();
		String streamPacketizer = mediaStreamPlayer.getParent().getLiveStreamPacketizer();
		String streamRepeater = mediaStreamPlayer.getParent().getLiveStreamRepeater();

		if (!isSameId(curId, newId))
		{
			// if currently attached to stream with different id, then release it
			MediaCasterStreamItem item = null;
			if (curId != null)
			{
				// The old item is found through getOrCreateItem, using the current stream's
				// extension, packetizer and repeater.
				item = getOrCreateItem(curId, streamExt, mediaCasterDef, streamPacketizer, streamRepeater);
				if (item != null)
					item.unregisterPlayer(mediaStreamPlayer);
			}
			
			item = getOrCreateItem(newId, streamExt, mediaCasterDef, streamPacketizer, streamRepeater);
			if (item != null)
				item.registerPlayer(mediaStreamPlayer);
			
			// remember that this play is associated with this stream
			addStreamSrcToMediaCaster(playSrcKey, newId);
		}
	}

	
	/**
	 * Unregisters against the id built from the player's current stream rather than the recorded
	 * id, then forgets the recorded source mapping.
	 */
	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlayer, MediaCasterItem mediaCasterDef)
	{
		long playSrcKey = getPlayerSrcKey(mediaStreamPlayer);
		
		// unregister against the mediaCaster built from the player's current stream
		String id = buildIdFromPlay(mediaStreamPlayer, mediaCasterDef); 
		String streamExt = mediaStreamPlayer.getParent().getExt();
		String streamPacketizer = mediaStreamPlayer.getParent().getLiveStreamPacketizer();
		String streamRepeater = mediaStreamPlayer.getParent().getLiveStreamRepeater();

		MediaCasterStreamItem item = getOrCreateItem(id, streamExt, mediaCasterDef, streamPacketizer, streamRepeater);
		if (item != null)
			item.unregisterPlayer(mediaStreamPlayer);
		
		clearStreamSrcToMediaCaster(playSrcKey);
	}
	
}
