package com.lanteza.wms.mediacache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheGCTest;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

public class MediaCacheRandomAccessReaderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 10000)
	public void fileSourceItemIsNotOpenedSoTheReaderRefuses() throws Exception
	{
		File media = folder.newFile("sample.mp4");
		Files.write(media.toPath(), new byte[3000]);

		// a cache with one file source that serves every name from the folder, as the cache's configuration sets it up
		MediaCache mediaCache = new MediaCache();
		mediaCache.init();
		MediaCacheSourceBasic source = new MediaCacheSourceBasic();
		source.setName("files");
		source.setPrefix("");
		// The path ends with a separator so the item name can be appended to it directly.
		source.setSourcePath(folder.getRoot().getAbsolutePath() + File.separator);
		source.setBaseClass(MediaCacheItemFileImpl.class.getName());
		source.setDefaultBlockSize(1024);
		source.setMediaCache(mediaCache);
		mediaCache.addSource("files", source);

		MediaCacheRandomAccessReader reader = new MediaCacheRandomAccessReader();
		// The cache is set directly, so no application instance is needed.
		reader.mediaCache = mediaCache;
		reader.init(null, null, "", "sample.mp4", "mp4");
		// the file item opens its file with a hidden (empty) RandomAccessFile mode: the item is not made
		assertFalse(reader.exists());
		assertNull(mediaCache.getCacheItem("sample.mp4"));
		// With no cache item the reader reports a length of 0.
		assertEquals(0, reader.length());
		try
		{
			reader.open();
			fail("the cache has no item for the file");
		}
		catch (IOException e)
		{
			assertFalse(reader.isOpen());
		}
		mediaCache.shutdown();
	}

	@Test(timeout = 10000)
	public void readsWithAFullStoreGoToTheSourceEachTime() throws Exception
	{
		MediaCache mediaCache = new MediaCache();
		mediaCache.init();
		MediaCacheSourceBasic source = new MediaCacheSourceBasic();
		source.setName("items");
		source.setPrefix("");
		source.setBaseClass(MediaCacheGCTest.Item.class.getName());
		source.setDefaultBlockSize(256);
		source.setMediaCache(mediaCache);
		mediaCache.addSource("items", source);
		MediaCacheStore store = new MediaCacheStore();
		store.setPath(folder.getRoot().getAbsolutePath() + "/");
		// 100 bytes is less than one 256-byte block, so the store can never keep a block.
		store.setMaxSize(100);
		mediaCache.addStore(store);

		MediaCacheRandomAccessReader reader = new MediaCacheRandomAccessReader();
		reader.mediaCache = mediaCache;
		reader.init(null, null, "", "clip.mp4", "mp4");
		reader.open();
		assertEquals(1000, reader.length());
		int before = MediaCacheGCTest.Item.sourceReads.get();
		byte[] buf = new byte[50];
		// 100 lies in block 0 and 700..749 in block 2. The repeated read at 100 tests whether
		// block 0 was kept.
		for (long pos : new long[] {100, 700, 100})
		{
			reader.seek(pos);
			assertEquals(50, reader.read(buf, 0, 50));
			// The item fills each byte with (byte)pos, so every byte shows where it was read from.
			assertEquals((byte)pos, buf[0]);
			assertEquals((byte)(pos + 49), buf[49]);
		}
		// a read past the end gives what is left
		reader.seek(990);
		// Only bytes 990..999 remain of the 1000.
		assertEquals(10, reader.read(buf, 0, 50));
		assertEquals((byte)999, buf[9]);
		// no room in the store: the repeated read of the same block went to the source again
		assertEquals(4, MediaCacheGCTest.Item.sourceReads.get() - before);
		reader.close();
		mediaCache.shutdown();
	}
}
