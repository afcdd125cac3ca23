/*
 * Creates a DVR text writer by reflection from a class name and initializes it with the
 * application, stream, file system and path prefix. A class that cannot be loaded or instantiated,
 * or that is not an IDvrTextWriter, is logged and gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> loggerClass = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInst, IMediaStream stream, String seiWriterClassName, IDvrFileSystem dvrFileSystem, String relativePathPrefix)
	{
		IDvrTextWriter dvrTextWriter = null;

		try
		{
			Class<?> readerClass = Class.forName(seiWriterClassName);
			Object seiWriter = readerClass.newInstance();
			// The type check nulls out a wrong class, so the cast below does not throw and init is
			// skipped.
			if (!(seiWriter instanceof IDvrTextWriter))
			{			 
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(17*51,"") + seiWriterClassName + JSON.endsWith("",19- -27));
				seiWriter = null;
			}

			dvrTextWriter = (IDvrTextWriter) seiWriter;
			if (dvrTextWriter != null)
				dvrTextWriter.init(appInst, stream, dvrFileSystem, relativePathPrefix);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("",39-15), e);
		}

		return dvrTextWriter;
	}

}
