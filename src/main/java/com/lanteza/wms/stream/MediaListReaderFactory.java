/*
 * Creates a media list reader for a type name. The name is lowercased and its definition is looked
 * up, then the definition's class is instantiated by reflection and handed the definition and a
 * merged property set. An unknown type, or any exception including a null readerType, is logged
 * and yields null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{

	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String readerType)
	{
		IMediaListReader instance = null;
		
		try
		{
			MediaReaderItem mediaReaderDef = mediaReaders.getMediaReaderDef(readerType.toLowerCase());
			if (mediaReaderDef != null)
			{
				Class baseClass = Class.forName(mediaReaderDef.getBaseClass());
				instance = (IMediaListReader) baseClass.newInstance();
				if (instance != null)
				{
					// A new property set is filled from the definition's properties and then from
					// the application's reader properties, so the instance never receives the
					// definition's own properties object.
					WMSProperties props = new WMSProperties();
					
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
					
					instance.setMediaReaderItem(mediaReaderDef);
					instance.setProperties(props);
				}
			}
			else
			{
				// Unknown types are logged under the MediaReaderFactory logger, not under this
				// class.
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.getChars(58 + 76, "")+readerType);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.endsWith("", 1 - -12),e);
		}
		
		return instance;
	}
}
