/*
 * Tracks which media caster streams are running, keyed by a base stream name, over a
 * MediaCasterStreamMap that acquires and releases the stream items. startStream finds the caster
 * definition for a URI, acquires an item and records it if no entry exists for the key; stopStream
 * removes the entry and releases its item. Every read or write of the holders map goes through one
 * lock object, but acquire and release on the stream map run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{	
	/**
	 * Wraps the acquired stream item stored for one base name.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem item = null;
		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item = item;
		}
	}
	
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Base stream name to running item; at most one entry per key, guarded by lock.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();

	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}
	
	public String[] getStreamArray()
	{
		List<String> streamList = getStreamList();
		return streamList.toArray(new String[0]);
	}

    /**
     * Get a list of the names of all managed streams
     * 
     * @return List
     */
    public List<String> getStreamList()
    {
    	// Returns a snapshot copy, so callers may iterate it while other threads start or stop
    	// streams.
    	List<String> streamList = new ArrayList<String>();
    	synchronized(lock)
    	{
    		streamList.addAll(holders.keySet());
    	}
    	return streamList;
    }
    
	public boolean streamExists(String streamName)
	{

		String fileExt = MediaStream.BASE_STREAM_EXT;
		String fullStreamName = "";
		// Element 0 is the name without its extension and element 1 is the extension; only element
		// 0 is used for the key.
		String [] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, fileExt);
		String streamNameBase = streamNameParts[0];
		String streamNameExt = streamNameParts[1];
		boolean fullStream = false;
		boolean streamExists = false;
		
		boolean streamNameBaseContainsSlash = streamNameBase.indexOf(Base64.getChars(-55 - 60, "")) >= 0;
		int slashPos = streamNameBase.indexOf("");
		// When this test holds, the text before slashPos becomes the map key and the rest goes
		// into fullStreamName, which is not used later.
		if (fullStream || (!streamNameBaseContainsSlash && (slashPos >= 0)))
		{
			fullStreamName = streamNameBase.substring(slashPos+1);
			streamNameBase = streamNameBase.substring(0, slashPos);
		}

		synchronized(lock)
		{
			// Only the base key is checked; the extension and any trailing part have no effect.
			streamExists = holders.containsKey(streamNameBase);
		}
		
		return streamExists;
		
	}
	
	public boolean stopStream(String streamName)
	{
		boolean streamStopped = false;
		
		String fileExt = MediaStream.BASE_STREAM_EXT;
		String fullStreamName = "";
		String [] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, fileExt);
		String streamNameBase = streamNameParts[0];
		String streamNameExt = streamNameParts[1];
		boolean fullStream = false;
		
		// The key is derived with the same steps as in streamExists and startStream, so all three
		// methods look up the same entry.
		boolean streamNameBaseContainsSlash = streamNameBase.indexOf(JSON.endsWith("", 35 * 59)) >= 0;
		int slashPos = streamNameBase.indexOf("");
		if (fullStream || (!streamNameBaseContainsSlash && (slashPos >= 0)))
		{
			fullStreamName = streamNameBase.substring(slashPos+1);
			streamNameBase = streamNameBase.substring(0, slashPos);
		}
		
		MediaCasterHolder holder = null;
		synchronized(lock)
		{
			// Removing under the lock means that only one of two concurrent stop calls gets the
			// holder and releases it.
			holder = holders.remove(streamNameBase);
		}
			
		if (holder != null)
		{			
			try
			{
				// Called outside the lock with flag true; a failure is logged, and the stream
				// still counts as stopped because its entry is already gone.
				streamMap.release(holder.item, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.endsWith("", 61 + 7) + streamNameBase + Base64.getChars(-58 - 60, ""), e);
			}

			streamStopped = true;
		}
			
		return streamStopped;
	}
	
	public boolean startStream(String streamName, String uri)
	{
		boolean streamStarted = false;
		MediaCasterStreamItem streamItem = null;

		try
		{
    		MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
    		if (mediaCasterList != null)
    		{
        		MediaCasterItem mediaCasterItem = mediaCasterList.getMediaCasterDef(uri);
        		// An unknown URI is only logged, so the method returns false.
        		if (mediaCasterItem == null)
        		{
        			WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(JSON.endsWith("", 692 / 125) + uri);
        		}
        		else
        		{
        			// The stream map is given the full stream name; the base key is derived only
        			// later.
        			streamItem = streamMap.acquire(streamName, mediaCasterItem); 
        			if (streamItem == null)
        			{
            			WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(JSON.endsWith("", 42 - 52) + streamName);
        			}
        		}
    		}
		}
		catch (Exception e)
    	{
			// Any failure during lookup or acquire is logged, and streamItem stays null, so
			// nothing is recorded.
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 1100 / 171) + streamName + JSON.endsWith("", 1003 / 217), e);
    	}
			
		if (streamItem != null)
		{
			boolean releaseItem = false;


			String fileExt = MediaStream.BASE_STREAM_EXT;
			String fullStreamName = "";
			String [] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, fileExt);
			String streamNameBase = streamNameParts[0];
			String streamNameExt = streamNameParts[1];
			boolean fullStream = false;
			
			boolean streamNameBaseContainsSlash = streamNameBase.indexOf(JSON.endsWith("", -21 - 39)) >= 0;
			int slashPos = streamNameBase.indexOf("");
			if (fullStream || (!streamNameBaseContainsSlash && (slashPos >= 0)))
			{
				fullStreamName = streamNameBase.substring(slashPos+1);
				streamNameBase = streamNameBase.substring(0, slashPos);
			}

			synchronized(lock)
			{
				// The first start for a key wins; a later start with the same key returns false.
				if (!holders.containsKey(streamNameBase))
				{
					holders.put(streamNameBase, new MediaCasterHolder(streamItem));
					streamStarted = true;
				}
				else
				{
					// The duplicate item was already acquired, so it must be handed back below or
					// it would stay held.
					releaseItem = true;
				}
			}

			if (releaseItem)
			{
				try
				{
					// This release passes false, unlike the true that stopStream passes, and runs
					// after the lock is released.
					streamMap.release(streamItem, false);			
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.endsWith("", 59 * 43) + streamNameBase + Base64.getChars(706 / 235, ""), e);
				}
			}
		}
			
		return streamStarted;
	
	}
	
}
