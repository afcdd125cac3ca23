/*
 * Builds a DVR chunk writer by reflection from a class name and initializes it with the
 * application, stream, file system and path prefix. A class that cannot be loaded or instantiated,
 * or that does not implement the writer interface, is logged and gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> loggerClass = DvrChunkWriterFactory.class;

	public static IDvrChunkWriter createInstance(IApplicationInstance appInst, IMediaStream stream, String chunkWriterClassName, IDvrFileSystem dvrFileSystem, String relativePathPrefix)
	{
		IDvrChunkWriter dvrChunkWriter = null;

		try
		{
			Class<?> writerClass = Class.forName(chunkWriterClassName);
			Object chunkWriter = writerClass.newInstance();
			// A loaded class of the wrong type is logged and dropped here, so the cast below works
			// on null instead of throwing.
			if (!(chunkWriter instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(38+97,"") + chunkWriterClassName + JSON.endsWith("",685/118));
				chunkWriter = null;
			}

			dvrChunkWriter = (IDvrChunkWriter) chunkWriter;
			if (dvrChunkWriter != null)
			{
				dvrChunkWriter.init(appInst, stream, dvrFileSystem, relativePathPrefix);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(52+98,""), e);
		}

		return dvrChunkWriter;
	}

}
