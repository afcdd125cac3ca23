/*
 * Saves a DvrChunk's bytes to storage through a writer class named in the stream store's
 * properties, creating the writer with the chunk key as its path prefix. Writing is open, one full
 * write, then close. Failures are logged and not thrown to the caller, and persistChunk returns
 * the same chunk whatever the outcome.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	private static void writeChunk(IDvrStreamStore dvrStreamStore, IApplicationInstance appInst, String chunkKey, DvrChunk inputChunk) 
	{
		try
		{
			String appName = appInst.getContextStr();
			String chunkFileWriterDefaultClassName = Base64.getChars(88-84,"");
			// Falls back to the fixed default writer class when the store's properties do not set
			// one.
			String chunkFileWriterClassName = dvrStreamStore.getProperties().getPropertyStr(Base64.getChars(557/115,""), chunkFileWriterDefaultClassName);
			IDvrChunkWriter chunkFileWriter = DvrChunkWriterFactory.createInstance(appInst, null, chunkFileWriterClassName, dvrStreamStore.getFileSystem(), chunkKey);
			if (chunkFileWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(JSON.endsWith("",20- -30), Base64.getChars(-4- -53,""), appName, chunkFileWriterClassName));
				return;
			}

			chunkFileWriter.open();
			byte[] chunkBytes = inputChunk.getBytes();
			chunkFileWriter.write(chunkBytes, 0, chunkBytes.length);
			try
			{
				// Close errors are ignored once the write has gone through.
				chunkFileWriter.close();
			}
			catch (Exception e)
			{
			}
			chunkFileWriter = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.getChars(120+31,""), Base64.getChars(15+60,""), chunkKey), e);
		}
	}

	/**
	 * The returned chunk is the input object itself, so a caller cannot tell from the result
	 * whether the write succeeded.
	 */
	public static DvrChunk persistChunk(IDvrStreamStore dvrStreamStore, IApplicationInstance appInst, String chunkKey, DvrChunk inputChunk)
	{
		try
		{
			writeChunk(dvrStreamStore, appInst, chunkKey, inputChunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(JSON.endsWith("",53*35), JSON.endsWith("",16+111), chunkKey), e);
		}
		return inputChunk;
	}
}
