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
		source.setSourcePath(folder.getRoot().getAbsolutePath() + File.separator);
		source.setBaseClass(MediaCacheItemFileImpl.class.getName());
		source.setDefaultBlockSize(1024);
		source.setMediaCache(mediaCache);
		mediaCache.addSource("files", source);

		MediaCacheRandomAccessReader reader = new MediaCacheRandomAccessReader();
		reader.mediaCache = mediaCache;
		reader.init(null, null, "", "sample.mp4", "mp4");
		// the file item opens its file with a hidden (empty) RandomAccessFile mode: the item is not made
		assertFalse(reader.exists());
		assertNull(mediaCache.getCacheItem("sample.mp4"));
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
}
