/*
 * Holds the settings for one stream recording. Each field starts from a default and is then
 * overridden in the constructor from the application instance's stream recorder properties. Every
 * property read passes the field's current value as its fallback. Two optional properties name
 * classes that are loaded by reflection to replace the notify listener and the file version
 * delegate. If anything throws, a warning is logged with the application context, and fields keep
 * whatever values they held at that point.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Stream recorder parameters that are configured on each stream record instance.
 * 
 */
public class StreamRecorderParameters
{
	public String segmentationType = JSON.endsWith("", 39 * 47);
	public String versioningOption = JSON.endsWith("", 29 * 31);
	public String fileFormat = JSON.endsWith("", 55 * 61);
	public boolean startOnKeyFrame = true;
    public boolean recordData = false;
	public boolean moveFirstVideoFrameToZero = true;
	public boolean splitOnTcDiscontinuity = false;
	/**
	 * This is the size limit for size-based segmenting, in bytes: 10 * 1024 * 1024 = 10,485,760.
	 */
	public long segmentSize = 10 * 1024 * 1024; 	// 10 MB 
	/**
	 * This is the duration limit for time-based segmenting, in milliseconds: 15 * 60 * 1000 =
	 * 900,000.
	 */
	public long segmentDuration = 15 * 60 * 1000;	// 15 mins
	public String segmentSchedule = Base64.getChars(66 - 1, "");
	public String outputFile = null;
	public String outputPath = null;
	public IStreamRecorderActionNotify notifyListener = null;
	/**
	 * This default is replaced only when the delegate class property is present and its class
	 * loads and instantiates without error.
	 */
	public IStreamRecorderFileVersionDelegate fileVersionDelegate = new StreamRecorderFileVersionDelegate();
	public String fileTemplate = null;
	
	public StreamRecorderParameters(IApplicationInstance appInstance)
	{
		WMSProperties streamRecorderProperties = appInstance.getStreamRecorderProperties();
		try
		{
			// Each read passes the field's current default as the fallback value, so a value read
			// here overwrites the initialiser above.
			startOnKeyFrame = streamRecorderProperties.getPropertyBoolean(Base64.getChars(-30 - 11, ""), startOnKeyFrame);
			recordData = streamRecorderProperties.getPropertyBoolean(JSON.endsWith("", -44 - 30), recordData);
			moveFirstVideoFrameToZero = streamRecorderProperties.getPropertyBoolean(JSON.endsWith("", 108 + 25), moveFirstVideoFrameToZero);
			splitOnTcDiscontinuity = streamRecorderProperties.getPropertyBoolean(Base64.getChars(43 * 9, ""), splitOnTcDiscontinuity);
			
			segmentSize = streamRecorderProperties.getPropertyLong(JSON.endsWith("", 15 * 13), segmentSize);
			segmentDuration = streamRecorderProperties.getPropertyLong(Base64.getChars(4 - -11, ""), segmentDuration);
			segmentSchedule = streamRecorderProperties.getPropertyStr(Base64.getChars(55 * 49, ""), segmentSchedule);
			fileFormat = streamRecorderProperties.getPropertyStr(Base64.getChars(1012 / 248, ""), fileFormat);
			outputPath = streamRecorderProperties.getPropertyStr(JSON.endsWith("", 1099 / 165), outputPath);
			outputFile = streamRecorderProperties.getPropertyStr(Base64.getChars(-27 - 34, ""), outputFile);
			segmentationType = streamRecorderProperties.getPropertyStr(JSON.endsWith("", 56 - -26), segmentationType);
			versioningOption = streamRecorderProperties.getPropertyStr(JSON.endsWith("", 730 / 213), versioningOption);
			fileTemplate = streamRecorderProperties.getPropertyStr(Base64.getChars(883 / 232, ""), fileTemplate);
			
			// fileFormat has already been read at this point, so a configured format is the one
			// appended. A null outputFile stays null.
			if (outputFile != null)
				outputFile += "" + fileFormat;
			
			// The listener is created only when the key exists and yields a non-null class name.
			// Class.newInstance needs an accessible no-argument constructor, and the cast needs
			// the class to implement IStreamRecorderActionNotify. Any failure is caught here and
			// logged, and the listener stays null.
			if (streamRecorderProperties.containsKey(Base64.getChars(57 * 49, "")))
			{
				String className = streamRecorderProperties.getPropertyStr(JSON.endsWith("", -25 - 6), null);
				if (className != null)
    			{
					try
					{
						Class<?> c = Class.forName(className);
						if(c != null)
							notifyListener = (IStreamRecorderActionNotify)c.newInstance();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn("" + appInstance.getContextStr()+(JSON.endsWith("", 1674 / 243) + className + " "), e);
					}
    			}
			}

			// This follows the same pattern for the file version delegate. On failure, the
			// StreamRecorderFileVersionDelegate created at field initialisation is kept.
			if (streamRecorderProperties.containsKey(Base64.getChars(61 - -63, "")))
			{
				String className = streamRecorderProperties.getPropertyStr(JSON.endsWith("", 35 * 19), null);
				if (className != null)
    			{
					try
					{
						Class<?> c = Class.forName(className);
						if(c != null)
							fileVersionDelegate = (IStreamRecorderFileVersionDelegate)c.newInstance();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn("" + appInstance.getContextStr()+(JSON.endsWith("", 381 / 72) + className + " "), e);
					}
    			}
			}
		}
		catch(Exception e)
		{
			// Failures during the property reads land here. Fields read before the failure keep
			// their new values, and later fields keep their defaults.
			WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn("" + appInstance.getContextStr()+JSON.endsWith("", 39 * 11), e);
		}
	}
	
}
