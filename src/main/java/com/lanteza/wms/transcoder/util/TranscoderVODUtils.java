package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

public class TranscoderVODUtils
{
	/**
	 * The VOD transcode of an HTTP streaming session that asks for one (it names a stream name group): the
	 * application's transcoder template read for the session's stream. Null when the session asks for none, the
	 * transcoder is not licensed or the template names no destination.
	 */
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		String nameGroup = httpSession.getVODTranscodeNGRP();
		// A session with no name group asks for no VOD transcode, so nothing is built and null
		// comes back.
		if (nameGroup == null || nameGroup.length() == 0)
			return null;

		IVHost vhost = appInstance.getVHost();
		// Only VHost supplies the shared encoder pool through getTranscoderVODContext, so any
		// other IVHost gets no transcode.
		if (!(vhost instanceof VHost))
			return null;

		String streamName = httpSession.getStreamName();
		try
		{
			LiveStreamTranscoder liveStreamTranscoder = new LiveStreamTranscoder();
			liveStreamTranscoder.setTranscoderType(TranscoderVODSession.TRANSCODER_TYPE_VOD);
			liveStreamTranscoder.init(streamName, null, nameGroup, appInstance, new LiveStreamTranscoderItem(nameGroup, LiveStreamTranscoder.class.getName()));
			// With no template loaded there is nothing to transcode. The transcoder is shut down
			// here because no session will own it.
			if (!liveStreamTranscoder.isTemplateLoaded())
			{
				liveStreamTranscoder.shutdown(null);
				return null;
			}
			return new TranscoderVODSession(((VHost)vhost).getTranscoderVODContext(), liveStreamTranscoder);
		}
		catch (LicensingException e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODUtils.class).warn("TranscoderVODUtils.createTranscoderVODSession: transcoder not licensed: "+appInstance.getContextStr()+"/"+streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODUtils.class).error("TranscoderVODUtils.createTranscoderVODSession: "+appInstance.getContextStr()+"/"+streamName, e);
		}
		catch (LinkageError e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODUtils.class).warn("TranscoderVODUtils.createTranscoderVODSession: native transcoder library not available: "+e.toString());
		}
		// Every failure path ends here with null.
		return null;
	}
}
