/*
 * Builds a live DVR recorder from a definition item by loading the item's base class by name and
 * instantiating it through its no-argument constructor. The application instance is notified
 * before the recorder's init and again after it; any exception is logged rather than thrown.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream inStream, DvrRecorderItem inItem)
	{
		// Stays null if loading or instantiation fails. If a notification or init throws, the
		// already-built recorder is still returned.
		ILiveStreamDvrRecorder recorder = null;
		
		try
		{
	        String streamName = inStream.getName();
	        String itemName = inItem.getName();
			String baseClass = inItem.getBaseClass();
			IApplicationInstance appInstance = inStream.getStreams().getAppInstance();
			
			Class<?> cls = Class.forName(baseClass);
			if	(cls == null)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 34 + 16) + baseClass);
			}
			else
			{
				recorder = (ILiveStreamDvrRecorder)cls.newInstance();
				if	(recorder == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 23 + 54) + baseClass);
				}
				else
				{
					// The create notification fires before init, so listeners see a recorder that
					// has not yet been initialized.
					appInstance.notifyLiveStreamDvrRecorderCreate(recorder, streamName);
					recorder.init(streamName, itemName, appInstance, inItem);
					
					appInstance.notifyLiveStreamDvrRecorderInit(recorder, streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(315 / 77, ""), e);
		}
		
		return recorder;
	}
}
