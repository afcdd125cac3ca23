/*
 * Hands one grabbed video frame to the grab holder's result callback as a Runnable task. Nothing
 * happens when the frame or the callback is null, and any exception the callback throws is logged
 * and not rethrown.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder grabHolder = null;
	private TranscoderNativeVideoFrame videoFrame = null;
	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder grabHolder, TranscoderNativeVideoFrame videoFrame)
	{
		this.grabHolder = grabHolder;
		this.videoFrame = videoFrame;
	}

	public void run()
	{
		if (videoFrame != null && grabHolder.grabResult != null)
		{
			try
			{
				grabHolder.grabResult.onGrabFrame(videoFrame);
			}
			catch(Exception e)
			{
				// The exception is logged here so it does not escape run() and end the thread or
				// executor task that runs this runnable.
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 47 - -11), e);
			}
		}
	}
}
