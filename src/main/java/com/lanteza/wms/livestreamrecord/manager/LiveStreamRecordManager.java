/*
 * Maps application instance and stream name to a recorder and drives each recorder from stream
 * events. startRecording stores the recorder and, on the first call for an instance, hooks one
 * StreamListener into it, which then starts, switches or stops recorders as streams publish and
 * unpublish. The recorders map monitor guards lookups, the recording set monitor guards which
 * recorders run, and each recorder's monitor serializes its start, switch and stop. A recorder
 * monitor may be held while taking either other lock, never the reverse.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the stream recorders of a virtual host per application instance. A recorder records
 * its stream while it is published: it starts when the stream is published (at once if it
 * already is), stops when it is unpublished, and starts again on the next publish.
 */
public class LiveStreamRecordManager implements ILiveStreamRecordManager
{
	private static final Class<LiveStreamRecordManager> logClass = LiveStreamRecordManager.class;

	private IVHost vhost = null;
	private Map<IApplicationInstance, Map<String, IStreamRecorder>> recorders = new HashMap<IApplicationInstance, Map<String, IStreamRecorder>>();
	/**
	 * Holds one listener per instance; this class never removes one, so events keep arriving after
	 * an instance's last recorder is stopped.
	 */
	private Map<IApplicationInstance, StreamListener> streamListeners = new HashMap<IApplicationInstance, StreamListener>();
	/**
	 * Recorders that have been started and not yet stopped; membership decides between start and
	 * switch on publish and keeps each run from being stopped twice.
	 */
	private Set<IStreamRecorder> recording = new HashSet<IStreamRecorder>();

	/**
	 * Follows the streams of an application instance and starts and stops their recorders.
	 */
	class StreamListener implements IMediaStreamNotify, IMediaStreamActionNotify
	{
		private IApplicationInstance appInstance = null;

		StreamListener(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public void onMediaStreamCreate(IMediaStream stream)
		{
			stream.addClientListener(this);
		}

		public void onMediaStreamDestroy(IMediaStream stream)
		{
			stream.removeClientListener(this);
		}

		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			IStreamRecorder recorder = getRecorder(appInstance, streamName);
			if (recorder == null)
				return;

			synchronized (recorder)
			{
				// Rechecks by identity under the lock, because a concurrent stopRecording or a
				// replacing startRecording may have removed this recorder since the first lookup.
				if (getRecorder(appInstance, streamName) != recorder)
					return;
				boolean active = isRecording(recorder);
				// A repeated publish of the stream already recorded changes nothing; a different
				// stream under this name is switched to, and an idle recorder is started.
				if (active && recorder.getStream() == stream)
					return;

				if (active)
					recorder.switchRecorder(stream);
				else
					startRecorder(recorder, stream);
			}
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			IStreamRecorder recorder = getRecorder(appInstance, streamName);
			if (recorder == null)
				return;

			synchronized (recorder)
			{
				// Only the recorder's current stream stops it; the recorder stays in the map, so
				// the next publish under this name starts it again.
				if (recorder.getStream() == stream)
					stopRecorder(recorder);
			}
		}

		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
		}

		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
		}

		public void onSeek(IMediaStream stream, double location)
		{
		}

		public void onStop(IMediaStream stream)
		{
		}
	}

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams)
	{
		IStreamRecorder old = null;
		IStreamRecorder recorder = new StreamRecorder(appInstance, streamName, recorderParams);

		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			if (appRecorders == null)
			{
				appRecorders = new HashMap<String, IStreamRecorder>();
				recorders.put(appInstance, appRecorders);
			}
			// Any recorder already under this name is replaced here and stopped below, after the
			// map lock is released.
			old = appRecorders.put(streamName, recorder);

			if (!streamListeners.containsKey(appInstance))
			{
				StreamListener listener = new StreamListener(appInstance);
				streamListeners.put(appInstance, listener);
				appInstance.addMediaStreamListener(listener);
				// Existing streams get the listener too, since one created before this first call
				// would otherwise never report its publish.
				for (IMediaStream stream : appInstance.getStreams().getStreams())
					stream.addClientListener(listener);
			}
		}

		if (old != null)
			stopRecorder(old);

		recorder.createRecorder();

		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		// Starts at once only for an existing stream that is not a playback stream; otherwise the
		// listener starts it on publish.
		if (stream != null && !stream.isPlay())
		{
			synchronized (recorder)
			{
				startRecorder(recorder, stream);
			}
		}
		else
			WMSLoggerFactory.getLogger(logClass).info("LiveStreamRecordManager.startRecording[" + appInstance.getContextStr() + "/" + streamName + "]: waiting for the stream to be published");
	}

	public void splitRecording(IApplicationInstance appInstance, String streamName)
	{
		IStreamRecorder recorder = getRecorder(appInstance, streamName);
		if (recorder != null)
			recorder.splitRecorder();
	}

	public void stopRecording(IApplicationInstance appInstance, String streamName)
	{
		IStreamRecorder recorder = null;
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			if (appRecorders != null)
			{
				recorder = appRecorders.remove(streamName);
				// Drops an emptied inner map, so lookups for that instance behave as for an
				// unknown one; the stream listener stays attached.
				if (appRecorders.isEmpty())
					recorders.remove(appInstance);
			}
		}

		if (recorder != null)
			stopRecorder(recorder);
	}

	private boolean isRecording(IStreamRecorder recorder)
	{
		synchronized (recording)
		{
			return recording.contains(recorder);
		}
	}

	/**
	 * Caller must hold the recorder's monitor, as every call site here does; the recorder is
	 * marked running only after startRecorder returns, so one that throws stays unmarked.
	 */
	private void startRecorder(IStreamRecorder recorder, IMediaStream stream)
	{
		recorder.setStream(stream);
		recorder.startRecorder();
		synchronized (recording)
		{
			recording.add(recorder);
		}
	}

	private void stopRecorder(IStreamRecorder recorder)
	{
		// Takes the recorder monitor itself, reentrantly when onUnPublish already holds it; only a
		// successful removal from the set lets stopRecorder run, so a second stop does nothing.
		synchronized (recorder)
		{
			boolean active = false;
			synchronized (recording)
			{
				active = recording.remove(recorder);
			}
			if (active)
				recorder.stopRecorder();
		}
	}

	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName)
	{
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			return appRecorders == null ? null : appRecorders.get(streamName);
		}
	}

	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance)
	{
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			return appRecorders == null ? new HashMap<String, IStreamRecorder>() : new HashMap<String, IStreamRecorder>(appRecorders);
		}
	}

	public List<IStreamRecorder> getRecordersList(IApplicationInstance appInstance)
	{
		return new ArrayList<IStreamRecorder>(getRecordersMap(appInstance).values());
	}
}
