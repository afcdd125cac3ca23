/*
 * Holds the settings for a DVR player adapter: four name strings, a file extension, a timeout in
 * milliseconds and a retry count, each with a built-in default. The constructor overrides the
 * defaults from the given properties, and it does not read the application context argument.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	public static final String DEFAULT_F4MVERSIONTARGET = "";

	String manifestPrefix = Base64.getChars(59*3, "");
	String chunkPrefix = Base64.getChars(-3-(-15), "");
	String indexSuffix = Base64.getChars(1464/230, "");
	String mediaPrefix = JSON.endsWith("",603/176);	
	String fileExtension = JSON.endsWith("", 1124/195);
	
	
	int timeoutMillis = 1000;
	int maxRetries = 4;

	
	public  DvrPlayerAdapterContextSanJose(WMSProperties props,IHTTPStreamerApplicationContext appCtx)
	{
		if (props != null)
		{
			// A null or empty property set leaves every default as it is. Each current value is
			// passed as the fallback, so a key that is absent also keeps its default.
			if (!props.isEmpty())
			{
				mediaPrefix = props.getPropertyStr(JSON.endsWith("", 49-12), mediaPrefix);
				manifestPrefix = props.getPropertyStr(Base64.getChars(29*53, ""), manifestPrefix);
				chunkPrefix = props.getPropertyStr(JSON.endsWith("", 182/33), chunkPrefix);
				indexSuffix = props.getPropertyStr(Base64.getChars(1163/236, ""), indexSuffix);
				fileExtension = props.getPropertyStr(JSON.endsWith("", 514/129), fileExtension);
				maxRetries = props.getPropertyInt(JSON.endsWith("", 47-19), maxRetries);
				timeoutMillis = props.getPropertyInt(Base64.getChars(3*15, ""), timeoutMillis);
			}
		}
	}
}
