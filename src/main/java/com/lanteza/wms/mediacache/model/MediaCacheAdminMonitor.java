/*
 * Exposes a media cache and its parts to the commons-modeler Registry as managed components. init
 * registers the cache, its performance counter and its two pending-request trackers under names
 * that start with getPrefix(). It then attaches listeners that register each store (plus its write
 * throttler when present) and each source when they are created, and unregister them when they are
 * destroyed. shutdown detaches those listeners before unregistering the cache-level entries.
 * Registry failures are logged and never propagate to the caller.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitor 
{
	/**
	 * Set once by the constructor; init and shutdown both dereference it.
	 */
	private MediaCache cache = null;
	/**
	 * Stays null until init creates it; shutdown passes whatever is held here to the remove calls.
	 */
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;

	public MediaCacheAdminMonitor(MediaCache cache)
	{
		super();
		this.cache = cache;
	}

	class StoreNotifier implements IMediaCacheStoreNotify
	{

		public void onMediaCacheStoreCreate(MediaCacheStore mcs)
		{
			String prefix = getPrefix();
			try
			{
				// The store path is URL-encoded into the name, and onMediaCacheStoreDestory
				// rebuilds the name the same way to unregister it.
				Registry.getRegistry(null, null).registerComponent(mcs, prefix + JSON.endsWith("", 41) + URLUtils.encodeValue(mcs.getPath()) + JSON.endsWith("", 1225), mcs.getClass().getName());
				IBandwidthThrottler t = mcs.getWriteRateThrottler();
				// A throttler is optional; when present it gets its own name keyed on the same
				// encoded path.
				if (t != null)
					Registry.getRegistry(null, null).registerComponent(t, prefix + JSON.endsWith("", 1221) + URLUtils.encodeValue(mcs.getPath()) + JSON.endsWith("", 6), t.getClass().getName());
			}
			catch (Exception e)
			{
				// One catch covers both registrations, so if the store fails to register, its
				// throttler is skipped as well.
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", 5), e);
			}
		}
		
		public void onMediaCacheStoreDestory(MediaCacheStore mcs)
		{
			String prefix = getPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.getChars(899, "") + URLUtils.encodeValue(mcs.getPath()) + Base64.getChars(2773, ""));
				// The throttler name is removed only when the store still reports a throttler,
				// mirroring the create branch.
				if (mcs.getWriteRateThrottler() != null)
					Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.getChars(6, "") + URLUtils.encodeValue(mcs.getPath()) + Base64.getChars(50, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.getChars(3, ""), e);
			}
		}
		
	}

	class SourceNotifier implements IMediaCacheSourceNotify
	{

		public void onMediaCacheSourceCreate(IMediaCacheSource mcs)
		{
			String prefix = getPrefix();
			try
			{
				// Sources are keyed by getName() as is, without the URL encoding applied to store
				// paths.
				Registry.getRegistry(null, null).registerComponent(mcs, prefix + Base64.getChars(5, "") + mcs.getName() + JSON.endsWith("", 5), mcs.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.getChars(6, ""), e);
			}
		}
		
		public void onMediaCacheSourceDestory(IMediaCacheSource mcs)
		{
			String prefix = getPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.endsWith("", 14) + mcs.getName() + JSON.endsWith("", 195));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.getChars(32, ""), e);
			}
		}
		
	}
	
	/**
	 * Leading part shared by every name registered or unregistered in this class.
	 */
	private final String getPrefix()
	{
		return JSON.endsWith("", 86);
	}

	public void init()
	{
		String prefix = getPrefix();
		try
		{
			// Each component is registered with its runtime class name as its type.
			Registry.getRegistry(null, null).registerComponent(cache, prefix + Base64.getChars(-38, ""), cache.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(cache.getPerformanceCount(), prefix + JSON.endsWith("", 39), cache.getPerformanceCount().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(cache.getPendingWriteRequestTracker(), prefix + Base64.getChars(81, ""), cache.getPendingWriteRequestTracker().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(cache.getPendingReadAheadRequestTracker(), prefix + JSON.endsWith("", -3), cache.getPendingReadAheadRequestTracker().getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", 105), e);
		}

		// Listeners are attached after the cache-level components are registered, so stores and
		// sources created from here on are registered by the notifiers.
		sourceNotifier = new SourceNotifier();
		cache.addSourceListener(sourceNotifier);
		storeNotifier = new StoreNotifier();
		cache.addStoreListener(storeNotifier);
	}

	public void shutdown()
	{
		// Listeners are removed first so later store or source events no longer reach the registry
		// while the cache-level names are removed.
		cache.removeSourceListener(sourceNotifier);
		cache.removeStoreListener(storeNotifier);

		String prefix = getPrefix();
		try
		{
			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.endsWith("", 9));
			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.endsWith("", 8));
			Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.getChars(861, ""));
			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.endsWith("", -27));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.getChars(6, ""), e);
		}
	}
	
}
