/*
 * Builds a DVR chunk reader by reflection from a class name and initializes it with the
 * application, stream, file system and path prefix. When a stream is given and the reader supports
 * I/O tracking, it also connects the reader to the stream's and the client's I/O performance
 * counters. Any failure is logged and gives null instead of an exception.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> loggerClass = DvrChunkReaderFactory.class;

	public static IDvrChunkReader createInstance(IApplicationInstance appInst, IMediaStream stream, String chunkReaderClassName, IDvrFileSystem dvrFileSystem, String relativePathPrefix)
	{
		IDvrChunkReader dvrChunkReader = null;

		try
		{
			// The class must be on the classpath and have a public no-argument constructor;
			// otherwise the exception is caught below and null is returned.
			Class<?> readerClass = Class.forName(chunkReaderClassName);
			Object chunkReader = readerClass.newInstance();
			if (!(chunkReader instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("",272/71) + chunkReaderClassName + JSON.endsWith("",47+46));
				chunkReader = null;
			}

			dvrChunkReader = (IDvrChunkReader) chunkReader;
			if (dvrChunkReader != null)
			{
				dvrChunkReader.init(appInst, stream, dvrFileSystem, relativePathPrefix);
				// Trackers are wired only after init and only for a non-null stream, so callers
				// that pass null, as DvrChunkReaderUtils does, get an untracked reader.
				if (dvrChunkReader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance) dvrChunkReader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					if (client != null)
						((ITrackRandomAccessReaderPerformance) dvrChunkReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("",928/177), e);
		}

		return dvrChunkReader;
	}

}
