/*
 * Creates a media writer for a type name. It looks up the lowercased type's definition,
 * instantiates its class by reflection, and attaches the definition and the owning stream; unlike
 * the reader factories, it merges no properties. An unknown type, or any exception, is logged and
 * yields null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{

	public static IMediaWriter getInstance(MediaWriterList mediaWriters, String writerType, IMediaStream stream)
	{
		IMediaWriter instance = null;
		
		try
		{
			MediaWriterItem mediaWriterDef = mediaWriters.getMediaWriterDef(writerType.toLowerCase());
			if (mediaWriterDef != null)
			{
				Class baseClass = Class.forName(mediaWriterDef.getBaseClass());
				instance = (IMediaWriter) baseClass.newInstance();
				if (instance != null)
				{
					instance.setMediaWriterItem(mediaWriterDef);
					// The parent is the stream passed in, unchecked, so a null stream gives a
					// writer without a parent.
					instance.setParent(stream);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.getChars(-62 - 62, "")+writerType);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.getChars(1655 / 240, ""),e);
		}


		return instance;
	}

}
