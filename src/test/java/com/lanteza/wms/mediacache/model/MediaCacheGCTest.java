package com.lanteza.wms.mediacache.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.mediacache.impl.MediaCacheSourceBasic;

public class MediaCacheGCTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the item class a source is configured with: 1000 bytes that are always there; counts the reads from its source
	public static class Item extends MediaCacheItemBase
	{
		/**
		 * This counter is shared by every test, so tests compare differences, not absolute counts.
		 */
		public static final AtomicInteger sourceReads = new AtomicInteger();

		public Item()
		{
			length = 1000;
			lastModified = 1;
		}

		public boolean exists()
		{
			return true;
		}

		public MediaCacheReadResult read(MediaCacheReadContext readContext, long pos, long len)
		{
			return null;
		}

		public long read(MediaCacheReadContext readContext, long pos, byte[] buffer, long offset, long len)
		{
			sourceReads.incrementAndGet();
			for (int i = 0; i < len; i++)
				buffer[(int)offset + i] = (byte)(pos + i);
			return len;
		}
	}

	@Test(timeout = 10000)
	public void fullStoreFreesReleasedItemsPastTheirMinimumTime() throws Exception
	{
		MediaCache mediaCache = new MediaCache();
		mediaCache.init();
		MediaCacheSourceBasic source = new MediaCacheSourceBasic();
		source.setName("items");
		source.setPrefix("");
		source.setBaseClass(Item.class.getName());
		source.setDefaultBlockSize(1024);
		// A minimum time of 0 makes a released item freeable at once. b is raised to 60 s below so
		// it stays.
		source.setMinTimeToLive(0);
		source.setMaxTimeToLive(3600000);
		source.setMediaCache(mediaCache);
		mediaCache.addSource("items", source);

		// a store too small for any item: no item gets a place (a store item is never made, see the report on its path)
		MediaCacheStore store = new MediaCacheStore();
		store.setPath(folder.getRoot().getAbsolutePath() + "/");
		store.setMaxSize(100);
		mediaCache.addStore(store);

		for (String name : new String[] {"a.mp4", "b.mp4"})
			mediaCache.releaseReader(mediaCache.acquireReader(name));
		mediaCache.getCacheItem("b.mp4").setMinTimeToLive(60000);

		// nothing waits for room: released items stay until their maximum time to live
		mediaCache.gc();
		// Both released items are within their 3600 s maximum and no item waits for room, so
		// nothing is freed.
		assertEquals(2, mediaCache.getItemCount());

		// an item in use has no place in the full store: released items past their minimum time are freed for it
		IMediaCacheReader reader = mediaCache.acquireReader("c.mp4");
		assertNull(mediaCache.getCacheItem("c.mp4").getStoreItem());
		mediaCache.gc();
		// a had a minimum time of 0 and was freed. b is inside its 60 s minimum, and c is still
		// held by reader.
		assertNull(mediaCache.getCacheItem("a.mp4"));
		assertNotNull(mediaCache.getCacheItem("b.mp4"));
		assertNotNull(mediaCache.getCacheItem("c.mp4"));
		// The store still holds nothing, since every item is too big for it.
		assertEquals(0, store.getCurrentSize());

		mediaCache.releaseReader(reader);
		mediaCache.shutdown();
	}
}
