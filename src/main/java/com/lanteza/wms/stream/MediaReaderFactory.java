/*
 * Creates a media reader for a type name. It looks up the lowercased type's definition,
 * instantiates its class by reflection, and sets the definition and a merged property set on the
 * new reader. It then notifies the application instance. An unknown type, or any exception, is
 * logged and yields null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{

	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String readerType)
	{
		IMediaReader instance = null;
		
		try
		{
			MediaReaderItem mediaReaderDef = mediaReaders.getMediaReaderDef(readerType.toLowerCase());
			if (mediaReaderDef != null)
			{
				Class baseClass = Class.forName(mediaReaderDef.getBaseClass());
				instance = (IMediaReader) baseClass.newInstance();
				if (instance != null)
				{
					// Definition properties are copied first and application reader properties
					// second into a fresh set, so the definition's own set is not handed to the
					// reader.
					WMSProperties props = new WMSProperties();

					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);

					instance.setMediaReaderItem(mediaReaderDef);
					instance.setProperties(props);
					
					// The notification comes after the definition and properties are set, so
					// listeners receive a configured reader; if an earlier step throws, no
					// notification is sent.
					appInstance.notifyMediaReaderCreate(instance);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.endsWith("", 1298 / 220)+readerType);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.endsWith("", 447 / 66),e);
		}
		
		return instance;
	}
}
