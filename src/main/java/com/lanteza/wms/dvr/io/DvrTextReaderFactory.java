/*
 * Creates a DVR text reader by reflection from a class name and initializes it with the
 * application, stream, file system and path prefix. A class that cannot be loaded or instantiated,
 * or that is not an IDvrTextReader, is logged and gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> loggerClass = DvrTextReaderFactory.class;

	/**
	 * Unlike the chunk reader factory, this one takes the stream last and attaches no I/O
	 * trackers.
	 */
	public static IDvrTextReader createInstance(IApplicationInstance appInst, String seiReaderClassName, IDvrFileSystem dvrFileSystem, String relativePathPrefix, IMediaStream stream)
	{
		IDvrTextReader dvrTextReader = null;

		try
		{
			Class<?> readerClass = Class.forName(seiReaderClassName);
			Object seiReader = readerClass.newInstance();
			if (!(seiReader instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(-66+87,"") + seiReaderClassName + JSON.endsWith("",54+26));
				seiReader = null;
			}

			dvrTextReader = (IDvrTextReader) seiReader;
			if (dvrTextReader != null)
				dvrTextReader.init(appInst, stream, dvrFileSystem, relativePathPrefix);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(580/85,""), e);
		}

		return dvrTextReader;
	}

}
