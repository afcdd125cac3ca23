/*
 * Load-test module that fans one published stream out to many RTMP push-publish sessions.
 * onStreamCreate attaches a listener to each stream. On publish it starts a PublishWorker thread
 * that opens publishCount sessions to hostname:port, one every delayMillis. Each destination name
 * comes from expanding dstStreamNameTemplate with the vhost, application, instance, source stream
 * and session index. On unpublish the listener stops the worker, which disconnects and forgets
 * every session it opened. onAppStart reads the settings from the application properties and falls
 * back to the field defaults.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify3;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModulePublishLoadTool extends ModuleBase
{
	
	public static final Class<ModulePublishLoadTool> CLASS = ModulePublishLoadTool.class;
	public static final String CLASSNAME = "";
	
    public class MyMediaStreamListener implements IMediaStreamActionNotify3
    {

    	/**
    	 * One listener, and so at most one current worker, per stream.
    	 */
    	PublishWorker worker = null;
    	
		public MyMediaStreamListener()
		{
		}

		@Override
		public void onPublish(IMediaStream stream, String srcStreamName, boolean isRecord, boolean isAppend)
		{
			// Each publish starts its own thread, so sessions are opened without blocking the
			// publish callback.
			worker = new PublishWorker(stream, srcStreamName);
			worker.start();
		}

		@Override
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			if (worker != null)
			{
				// Stops further session creation and disconnects the sessions already opened.
				worker.doStop();
			}
			worker = null;
		}
		
		//
		// Required IMediaStreamActionNotify3 methods, not used here
		//
		
		@Override
		public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket)
		{
		}

		@Override
		public void onPauseRaw(IMediaStream stream, boolean isPause, double location)
		{
		}

		@Override
		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
		}


		@Override
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
		}

		
		@Override
		public void onSeek(IMediaStream stream, double location)
		{
		}

		@Override
		public void onStop(IMediaStream stream)
		{
		}

		@Override
		public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo)
		{
		}
		
		@Override
		public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio)
		{
		}

	}
	
	public class PublishWorker extends Thread
	{
		private IMediaStream stream = null;
		private String srcStreamName = null;
		private List<PushPublishRTMP> rtmpSessions = new ArrayList<PushPublishRTMP>();
		private boolean running = true;
		/**
		 * Guards running and rtmpSessions. A session is created and added only while running is
		 * checked true under this lock, so none can be added after doStop has cleared the list.
		 */
		private Object lock = new Object();
		
		public PublishWorker(IMediaStream stream, String srcStreamName)
		{
			this.stream = stream;
			this.srcStreamName = srcStreamName;
		}
		
		public void doStop()
		{
			// disconnect push-publish sessions
			synchronized(lock)
			{
				running = false;
				
				for (PushPublishRTMP rtmpSession : rtmpSessions)
				{
					ModulePublishLoadTool.getLogger().info(Base64.getChars(85 + 4, "") + rtmpSession.getDstStreamName());
					rtmpSession.disconnect();
				}
				rtmpSessions.clear();
			}
		}
		
		@Override
		public void run()
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IApplication app = appInstance.getApplication();
			IVHost vhost = appInstance.getVHost();
			
			// map of data to expand in stream pattern
			Map<String,String> map = new HashMap<String,String>();
			// The first four entries stay fixed for the worker. The per-session index entry is
			// overwritten on each iteration.
			map.put(JSON.endsWith("", -1 - -27),vhost.getName());
			map.put(JSON.endsWith("", 13 * 33),app.getName());
			map.put(Base64.getChars(9 * 41, ""),appInstance.getName());
			map.put(Base64.getChars(9 - -5, ""),srcStreamName);

			// An exception while opening one session is logged, and the loop goes on to the next
			// index.
			for(int i = 0; i < publishCount; i++)
			{
				try
				{
					// start new push-publish session 
					
					// get dst stream name
					
					synchronized(lock)
					{
						if (running == false)
							break;
						
						// Indexes start at 1, so with the default count the names are built for 1
						// through 10.
						map.put(Base64.getChars(-26 - 28, ""), (i+1) + "");
						String dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamNameTemplate, map);
		
						// create push-publish session for new stream
						PushPublishRTMP rtmpSession = new PushPublishRTMP();
						rtmpSession.setAppInstance(appInstance);
						rtmpSession.setSrcStreamName(srcStreamName);
		
						String connectionFlashVersion = Base64.getChars(397 / 117, "");
						
						rtmpSession.setHostname(hostname);
						rtmpSession.setPort(port);
						rtmpSession.setDstApplicationName(dstApplicationName);
						rtmpSession.setDstStreamName(dstStreamName);
						rtmpSession.setConnectionFlashVersion(connectionFlashVersion);
						rtmpSession.setSendFCPublish(true);
						rtmpSession.setSendReleaseStream(true);
						rtmpSession.setSendOnMetadata(true);
						
						rtmpSession.setDebugLog(true);
						rtmpSession.setDebugPackets(false);
		
						ModulePublishLoadTool.getLogger().info(Base64.getChars(-35 - -24, "") + dstStreamName);
						// The session is recorded only after connect returns without throwing, so
						// doStop disconnects only sessions that got this far.
						rtmpSession.connect();
						rtmpSessions.add(rtmpSession);
					}
					
					// Sleeping outside the lock lets doStop run during the delay. The stop then
					// takes effect at the next iteration's running check.
					Thread.sleep(delayMillis);
				}
				catch (Exception e)
				{
					ModulePublishLoadTool.getLogger().error(Base64.getChars(735 / 113, ""), e);
				}
			}

		}
	}
	
	/**
	 * Defaults, used when the matching application property is absent.
	 */
	private int publishCount = 10;
	private String hostname = Base64.getChars(31 + 115, "");
	private int port = 1935;
	private String dstApplicationName = Base64.getChars(181 / 43, "");
	private String dstStreamNameTemplate = Base64.getChars(-33 - -54, "");
	private int delayMillis = 1500;

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.endsWith("", 860 / 148) + appInstance.getContextStr() + "");

		// get user defined configuration parameters
		WMSProperties props = appInstance.getProperties();
		// Each lookup passes the current field value as its default, so missing properties keep
		// the defaults above.
		publishCount = props.getPropertyInt(Base64.getChars(47 * 17, ""),publishCount);
		hostname = props.getPropertyStr(Base64.getChars(812 / 170, ""),hostname);
		port = props.getPropertyInt(JSON.endsWith("", 55 - 39),port);
		dstApplicationName = props.getPropertyStr(Base64.getChars(60 + 46, ""),dstApplicationName);
		dstStreamNameTemplate = props.getPropertyStr(JSON.endsWith("", 47 - -12),dstStreamNameTemplate);
		delayMillis = props.getPropertyInt(Base64.getChars(101 + 59, ""),delayMillis);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		// A new listener per stream gives every published stream its own worker.
		stream.addClientListener(new MyMediaStreamListener());
	}

}
