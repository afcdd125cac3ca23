/*
 * Loads the transcoder class named by a transcoder item through reflection, builds it with its
 * no-argument constructor and binds it to the stream's application instance. The create and init
 * notifications come before and after the init call, so listeners see the transcoder both before
 * and after it is set up. Exceptions are logged, not thrown.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderItem)
	{
		// Uses transcoder type 1 when the caller gives none.
		return createInstance(stream, transcoderItem, 1);
	}


	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderItem, int type)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		try
		{
			String streamName = stream.getName();
			String transcoderName = transcoderItem.getName();
			String baseClassName = transcoderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			Class c = Class.forName(baseClassName);
			if(c == null)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 79 + 78)+baseClassName);
			}
			else
			{
				liveStreamTranscoder = (ILiveStreamTranscoder) c.newInstance();
				if (liveStreamTranscoder == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.getChars(25 * 57, "")+baseClassName);
				}
				else
				{				
					// The type is set first so that the create notification and init both see it.
					liveStreamTranscoder.setTranscoderType(type);
					appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);						
					liveStreamTranscoder.init(streamName, stream, transcoderName, appInstance, transcoderItem);
					appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
				}
			}
		}
		catch(Exception e)
		{
        	if(e instanceof LicensingException)
        	{
        		// Licensing failures get a message that includes the stream's context string.
        		String msg = RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(171)).replace(JSON.endsWith("", 126 - 67), stream.getContextStr());
        		WMSLoggerFactory.getLogger(null).error(msg, e);
        	}
        	else
        		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 212 / 35), e);
        }
		// Null if loading or construction failed, but if init throws, the constructed transcoder
		// is still returned and may be only partly initialized.
		return liveStreamTranscoder;
	}
}
