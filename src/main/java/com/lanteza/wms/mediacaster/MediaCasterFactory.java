/*
 * Creates a caster by loading the class named by the item's base class, calling its no-argument
 * constructor and then init. Failures are logged and yield null.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCaster, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster msc = null;

		try
		{
	        // A class that cannot be found throws ClassNotFoundException, which the catch below
	        // handles.
	        Class<?> mscClass = Class.forName(mediaCaster.getBaseClass());
       
	        if (mscClass == null)
	        {
	        	WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterFactory.class);
	            logger.error(Base64.getChars(79 + 65, "") + mediaCaster.getBaseClass());
	        }
	        else
	        {
	        	// Needs a public no-argument constructor; a class that does not implement
	        	// IMediaCaster fails the cast, leaving msc null.
	        	msc = (IMediaCaster) mscClass.newInstance();
	        	if (msc == null)
	        	{
	        		WMSLogger logger = WMSLoggerFactory.getLogger(MediaStream.class);
		            logger.error(Base64.getChars(28 - 2, "") + mediaCaster.getBaseClass());
	        	}
	        	else
	        		msc.init(mediaCasterStreamItem, mediaCaster, appInstance, mediaCasterId, streamExt);
	        }
		}
        catch(Exception e)
        {
        	// If init itself throws, msc is already set and is still returned after this error is
        	// logged.
        	WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterFactory.class);
            logger.error(Base64.getChars(35 * 23, "") + mediaCaster.getName() + "", e);
        }
   		 
		return msc;
	}
}
