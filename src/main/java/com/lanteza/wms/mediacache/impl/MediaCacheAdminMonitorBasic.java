/*
 * Publishes a media cache and the parts it creates as components in the Commons Modeler registry,
 * each under a name that starts with a prefix built from postFix. init registers the cache and
 * three of its trackers or counters, then attaches source and store listeners so that later
 * creations and destructions register and unregister their own components. A source that is a
 * MediaCacheSourceBasic also gets a SourceInfoNotifier, which does the same for that source's
 * per-source info objects. Every registry failure is logged and swallowed.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheSourceNotify;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreNotify;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheAdminMonitor;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitorBasic
{
	/**
	 * Follows source lifecycle events on the cache: it registers a source when it is created and
	 * unregisters it by name when it is destroyed.
	 */
	class SourceNotifier implements IMediaCacheSourceNotify
	{
		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource source)
		{
			String prefixName = buildPrefix();
			try
			{				
            	// The name is the prefix, a fixed segment and the source name, so two sources with
            	// one name would map to one registry name. The runtime class name is passed as the
            	// component type.
            	Registry.getRegistry(null, null).registerComponent(source, prefixName + Base64.getChars(1073, "")+source.getName()+JSON.endsWith("", 47), source.getClass().getName());
            	
            	// Only MediaCacheSourceBasic offers per-source info listeners; other source types
            	// are registered, but their info objects are not.
            	if (source instanceof MediaCacheSourceBasic)
            		((MediaCacheSourceBasic)source).addPerSourceInfoListener(new SourceInfoNotifier(source));		
			}
			catch (Exception e)
			{
                // The exception is logged and not rethrown, so a registry failure never reaches
                // the cache code that fired the event.
                WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.getChars(107, ""), e);
			}
		}

		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource source)
		{
			String prefixName = buildPrefix();
			try
			{
            	// Unregistration goes by name alone, rebuilt from the current prefix and the
            	// source name at the time of the event.
            	Registry.getRegistry(null, null).unregisterComponent(prefixName + Base64.getChars(78, "")+source.getName()+JSON.endsWith("", 175));
			}
			catch (Exception e)
			{
                WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.getChars(945, ""), e);
			}
		}
	}

	/**
	 * Follows store lifecycle events and registers the store together with its write throttler,
	 * when it has one.
	 */
	class StoreNotifier implements IMediaCacheStoreNotify
	{
		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore store)
		{
			String prefixName = buildPrefix();

			try
			{								
				// The store path goes through URLUtils.encodeValue before it becomes part of the
				// name, so the raw path text is not placed in the name as it stands.
				Registry.getRegistry(null, null).registerComponent(store, prefixName + JSON.endsWith("", 61) + URLUtils.encodeValue(store.getPath()) + Base64.getChars(97, ""), store.getClass().getName());
				
				IBandwidthThrottler wrt = store.getWriteRateThrottler();
				// A store without a write throttler gets only its own component; the destroy
				// handler tests the same condition before unregistering the second name.
				if (wrt != null)
					Registry.getRegistry(null, null).registerComponent(wrt, prefixName + Base64.getChars(621, "") + URLUtils.encodeValue(store.getPath()) + JSON.endsWith("", 4), wrt.getClass().getName());								
			}
			catch (Exception e)
			{
                WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.getChars(71, ""), e);
			}
		}

		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore store)
		{
			String prefixName = buildPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(prefixName + JSON.endsWith("", 42)+URLUtils.encodeValue(store.getPath())+JSON.endsWith("", -20));
				if (store.getWriteRateThrottler() != null)
					Registry.getRegistry(null, null).unregisterComponent(prefixName + JSON.endsWith("", 533)+URLUtils.encodeValue(store.getPath())+JSON.endsWith("", 73));
			}
			catch (Exception e)
			{
                WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", 187), e);
			}
		}
	}

	
	/**
	 * Bound to one source, so each info name it builds includes that source's name.
	 */
	class SourceInfoNotifier implements IMediaCacheSourceBasicPerSourceInfoListener
	{
		IMediaCacheSource source = null;
		public SourceInfoNotifier(IMediaCacheSource source)
		{
			this.source = source;
		}

		@Override
		public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo info)
		{
			String prefixName = buildPrefix();
			try
			{
				String infoName = info.getName();
				// A null info name is replaced by a fixed default before encoding, so the
				// concatenation never holds a null.
				if (infoName == null)
					infoName = Base64.getChars(-54, "");
				infoName = URLUtils.encodeValue(infoName);
				
            	Registry.getRegistry(null, null).registerComponent(info, prefixName + JSON.endsWith("", 119)+source.getName()+JSON.endsWith("", 64)+infoName+JSON.endsWith("", -10), info.getClass().getName());						
			}
			catch (Exception e)
			{
                WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", -6), e);
			}
		}

		@Override
		public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo info)
		{
			String prefixName = buildPrefix();
			try
			{
            	Registry.getRegistry(null, null).unregisterComponent(prefixName + JSON.endsWith("", 3009)+source.getName()+JSON.endsWith("", 2601)+URLUtils.encodeValue(info.getName())+JSON.endsWith("", -52));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", 141), e);
			}
		}
	}
	
	private MediaCache mediaCache = null;
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;
	
	/**
	 * Empty by default; every registry name depends on it through buildPrefix.
	 */
	private String postFix = "";
	
	public void setPostFix(String postFix)
	{
		this.postFix = postFix;
	}

	public MediaCacheAdminMonitorBasic(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}

	/**
	 * Rebuilt on each call, so calling setPostFix between init and shutdown changes the names that
	 * later calls use.
	 */
	private final String buildPrefix()
	{
		return Base64.getChars(3969, "") + URLUtils.encodeValue(postFix) + "";
	}
	
	public void init()
	{
		String prefixName = buildPrefix();
		
		try
		{
			// The four registrations share one try block, so if one throws, the ones after it are
			// skipped, but the listeners below are still attached.
			Registry.getRegistry(null, null).registerComponent(mediaCache, prefixName + Base64.getChars(117, ""), mediaCache.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPerformanceCount(), prefixName + JSON.endsWith("", 93), mediaCache.getPerformanceCount().getClass().getName());			
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingWriteRequestTracker(), prefixName + Base64.getChars(6, ""), mediaCache.getPendingWriteRequestTracker().getClass().getName());			
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingReadAheadRequestTracker(), prefixName + JSON.endsWith("", 98), mediaCache.getPendingReadAheadRequestTracker().getClass().getName());			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", 3), e);
		}

		// Kept in fields so shutdown can remove the same instances.
		sourceNotifier = new SourceNotifier();
		mediaCache.addSourceListener(sourceNotifier);
		
		storeNotifier = new StoreNotifier();
		mediaCache.addStoreListener(storeNotifier);
	}

	public void shutdown()
	{
		// The listeners are detached first, so events that arrive after this point no longer
		// register components.
		mediaCache.removeSourceListener(sourceNotifier);
		mediaCache.removeStoreListener(storeNotifier);
		
		String prefixName = buildPrefix();
		try
		{
        	// As in init, one failure skips the unregistrations that follow it, and the error is
        	// only logged.
        	Registry.getRegistry(null, null).unregisterComponent(prefixName + JSON.endsWith("", 5));
        	Registry.getRegistry(null, null).unregisterComponent(prefixName + Base64.getChars(101, ""));
        	Registry.getRegistry(null, null).unregisterComponent(prefixName + JSON.endsWith("", 6));
        	Registry.getRegistry(null, null).unregisterComponent(prefixName + JSON.endsWith("", 525));
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", -97), e);
		}		
	}
}
