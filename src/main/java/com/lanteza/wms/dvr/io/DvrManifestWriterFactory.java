/*
 * Creates a DVR manifest persister by reflection from a class name and initializes it with the
 * application, file system and stream store. A class that cannot be loaded or instantiated, or
 * that does not implement IDvrManifestPersister, is logged and gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> loggerClass = DvrManifestWriterFactory.class;

	public static IDvrManifestPersister createInstance(IApplicationInstance appInst, String manifestWriterClassName, IDvrFileSystem dvrFileSystem, IDvrStreamStore dvrStreamStore)
	{
		IDvrManifestPersister dvrManifestWriter = null;

		try
		{
			// Needs a public no-argument constructor; loading or construction errors reach the
			// catch below and leave the result null.
			Class<?> readerClass = Class.forName(manifestWriterClassName);
			Object manifestWriter = readerClass.newInstance();
			if (!(manifestWriter instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(296/94,"") + manifestWriterClassName + JSON.endsWith("",503/149));
				manifestWriter = null;
			}

			dvrManifestWriter = (IDvrManifestPersister) manifestWriter;
			if (dvrManifestWriter != null)
				dvrManifestWriter.init(appInst, dvrFileSystem, dvrStreamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("",13- -61), e);
		}

		return dvrManifestWriter;
	}

}
