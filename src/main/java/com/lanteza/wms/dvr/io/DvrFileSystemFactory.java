/*
 * Creates a DVR file system by reflection from a class name and initializes it with the
 * application, root directory and permissions string. A class that cannot be loaded or
 * instantiated, or that is not an IDvrFileSystem, is logged and gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> loggerClass = DvrFileSystemFactory.class;

	public static IDvrFileSystem createInstance(IApplicationInstance appInst, String fileSystemClassName, String rootDirectory, String permissions)
	{
		IDvrFileSystem dvrFileSystem = null;

		try
		{
			Class<?> readerClass = Class.forName(fileSystemClassName);
			Object fileSystem = readerClass.newInstance();
			if (!(fileSystem instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(584/104,"") + fileSystemClassName + Base64.getChars(17-52,""));
				fileSystem = null;
			}

			dvrFileSystem = (IDvrFileSystem) fileSystem;
			// A wrong type was nulled above, so init is skipped and the result stays null.
			if (dvrFileSystem != null)
				dvrFileSystem.init(appInst, rootDirectory, permissions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("",33*15), e);
		}

		return dvrFileSystem;
	}

}
