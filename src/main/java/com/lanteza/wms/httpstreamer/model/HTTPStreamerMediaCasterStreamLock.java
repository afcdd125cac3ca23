/*
 * Holds the MediaCaster stream items that one object has acquired for a set of repeater stream
 * names, so they can be released together later. lockRepeaterStreams works out the MediaCaster
 * name from the stream type and the application properties. It then acquires one item per stream
 * under the application's MediaCasterStreamMap write lock and keeps the non-null results.
 * unlockRepeaterStreams releases those items under the same lock. Both methods synchronize on
 * repeaterStreams and check repeaterStreamsLocked, so the lock work runs at most once per object
 * and unlock acts only after a lock call.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Helper class to lock and unlock MediaCaster streams.
 *
 */
public class HTTPStreamerMediaCasterStreamLock 
{
	/**
	 * Used only as the monitor that serializes lock and unlock calls on this object; no names are
	 * ever stored in it.
	 */
	protected List<String> repeaterStreams = new ArrayList<String>();
	/**
	 * Items returned by acquire, kept so that unlockRepeaterStreams can release each one.
	 */
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	protected boolean repeaterStreamsLocked = false;
	
	/**
	 * 
	 * Lock MediaCaster stream
	 * 
	 * @param repeaterStreamName
	 * @param appInstance
	 * @param httpOriginSessionId
	 * @param mediaCasterId
	 * @param streamType
	 */
	public void lockRepeaterStreams(String repeaterStreamName, IApplicationInstance appInstance, String httpOriginSessionId, String mediaCasterId, String streamType)
	{
		// Wraps the single name in a list so both overloads share one path.
		List<String> theRepeaterStreams = new ArrayList<String>();
		theRepeaterStreams.add(repeaterStreamName);
		lockRepeaterStreams(theRepeaterStreams, appInstance, httpOriginSessionId, mediaCasterId, streamType);
	}
	
	/**
	 * 
	 * Lock MediaCaster streams
	 * 
	 * @param theRepeaterStreams
	 * @param appInstance
	 * @param httpOriginSessionId
	 * @param mediaCasterId
	 * @param streamType
	 */
	public void lockRepeaterStreams(List<String> theRepeaterStreams, IApplicationInstance appInstance, String httpOriginSessionId, String mediaCasterId, String streamType)
	{
		synchronized(repeaterStreams)
		{
			if (!repeaterStreamsLocked)
			{
				// Set before the MediaCaster definition is looked up, so a failed lookup still
				// counts as locked and later calls return without retrying.
				repeaterStreamsLocked = true;
				
				IVHost vhost = appInstance.getVHost();

				StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
				String defaultMediaCasterName = JSON.endsWith("", 60 + 46);
				// The name falls back in layers: a fixed default, overridden by a property of the
				// stream type definition, which an application stream property overrides in turn.
				defaultMediaCasterName = streamDef.getProperties().getPropertyStr(Base64.getChars(58 - 44, ""), defaultMediaCasterName);
				String mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.getChars(63 * 27, ""), defaultMediaCasterName);

				
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				
				// With no matching definition nothing is acquired, so repeaterStreamItems stays
				// empty and a later unlock returns early.
				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(JSON.endsWith("", 701 / 102)+appInstance.getContextStr()+JSON.endsWith("", 105 + 106)+mediaCasterName);
				}
				else
				{
					WMSReadWriteLock lock = mediaCasterStreams.getLock();
					// Acquires under the map's write lock; the finally block releases it even if
					// acquire throws partway, and items acquired before the failure stay in the
					// list.
					lock.writeLock().lock();
					try
					{
						for(String streamName : theRepeaterStreams)
						{
							// Each stream name is mapped through MediaStreamMediaCasterUtils
							// before acquire; a null result is skipped rather than stored.
							MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName), httpOriginSessionId, mediaCasterId, mediaCasterDef);
							if (mediaCasterStreamItem != null)
								repeaterStreamItems.add(mediaCasterStreamItem);
						}
						
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("", 16 + 49)+appInstance.getContextStr()+Base64.getChars(-55 - 5, ""), e);						
					}
					finally
					{
						lock.writeLock().unlock();					
					}					
					
					// Logging happens after the write lock is released, once per requested name,
					// whether or not its acquire succeeded.
					for(String name : theRepeaterStreams)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.getChars(-32 - 14, "")+appInstance.getContextStr()+""+name+JSON.endsWith("", 31 * 17)+httpOriginSessionId+""+mediaCasterId+""+mediaCasterName);
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * Unlock MediaCaster streams
	 * 
	 * @param appInstance
	 */
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized(repeaterStreams)
		{
			if (repeaterStreamsLocked)
			{
				// Nothing to release, for example when no MediaCaster definition was found or
				// every acquire returned null.
				if (repeaterStreamItems.size() <= 0)
					return;
				
				if (appInstance == null)
					return;

				List<String> names = new ArrayList<String>();
				
				MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
				WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
				lock.writeLock().lock();
				try
				{
					// Releases each item while holding the same write lock used when acquiring,
					// and records its MediaCaster id for the log lines written after unlocking.
					for(MediaCasterStreamItem mediaCasterStreamItem : repeaterStreamItems)
					{
						if (mediaCasterStreamItem == null)
							continue;
						mediaCasterStreamItem.release();
						names.add(mediaCasterStreamItem.getMediaCasterId());
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("", 1380 / 236)+appInstance.getContextStr()+Base64.getChars(724 / 109, ""), e);						
				}
				finally
				{
					lock.writeLock().unlock();					
				}		
				
				for(String name : names)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.getChars(-33 - -36, "")+appInstance.getContextStr()+""+name+"");
				}
			}
		}
	}	
}
