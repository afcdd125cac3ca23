/*
 * Records one named live stream of an application instance by wrapping an internal
 * ILiveStreamRecord, which is MP4 or FLV depending on the configured file format, and reports
 * lifecycle events to registered IStreamRecorderActionNotify listeners. startRecorder only
 * proceeds once a stream has been supplied through setStream or switchRecorder; beginRecording
 * then resolves output paths, configures and starts the internal recorder. stopRecorder copies the
 * last file, size, duration, segment number and start time into local fields and releases the
 * internal recorder. Many getters read the live internal recorder when one exists and otherwise
 * fall back to that snapshot or to the parameters object. Segment start and end events from the
 * internal recorder reach listeners through a private adapter.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecordNotify;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public class StreamRecorder implements IStreamRecorder
{
	private static final Class<StreamRecorder> logClass = StreamRecorder.class;

	// parameters
	private StreamRecorderParameters recorderParams = null;

	private IApplicationInstance appInstance = null;

	private String streamName = null;
	private IMediaStream stream = null;

	private ILiveStreamRecord internalRecorder = null;
	private ILiveStreamRecordNotify internalNotify = null;

	/**
	 * Values used here: 0 initially, -1 after a start aborted for a missing schedule or when the
	 * internal recorder reports -1, 1 after stopRecorder, and 2 while recording; getRecorderState
	 * refreshes it from the internal recorder.
	 */
	private int recorderState = 0;
	/**
	 * Guarded by synchronizing on the list itself; notifications iterate a copy from
	 * getLocalListeners, so a listener can add or remove listeners inside a callback without
	 * breaking the loop.
	 */
	private List<IStreamRecorderActionNotify> actionListeners = new ArrayList<IStreamRecorderActionNotify>();

	private boolean debugEnabled = false;
	/**
	 * Read from the stream-recorder properties in initialize; when true, beginRecording replaces
	 * any supplied fileVersionDelegate with the simple delegate.
	 */
	private boolean simpleVersioning = false;

	/**
	 * These fields hold a snapshot taken by stopRecorder, so the getters still answer after the
	 * internal recorder has been released.
	 */
	private String currentFile = null;
	private long currentDuration = 0;
	private long currentSize = 0;
	private int segmentNumber = 0;
	private DateTime startTime = null;
	private DateTime endTime = null;
	/**
	 * Cached from the application instance in initialize and used as the log prefix by debug and
	 * switchRecorder.
	 */
	private String contextStr = null;

	/**
	 * Registered on the internal recorder only when the parameters carry a notifyListener; it
	 * turns the internal segment callbacks into notifySegmentStart and notifySegmentEnd on the
	 * owning recorder, ignoring which internal recorder raised them.
	 */
	private class LiveStreamRecordActionListener implements ILiveStreamRecordNotify
	{
		private StreamRecorder recorder = null;

		public LiveStreamRecordActionListener(StreamRecorder recorder)
		{
			this.recorder = recorder;
		}

		@Override
		public void onSegmentStart(ILiveStreamRecord liveStreamRecordBase)
		{
			this.recorder.notifySegmentStart();
		}

		@Override
		public void onSegmentEnd(ILiveStreamRecord liveStreamRecordBase)
		{
			this.recorder.notifySegmentEnd();
		}
	}

	public StreamRecorder(IApplicationInstance appInstance, String streamName)
	{
		// With no parameters given, initialize builds default StreamRecorderParameters from the
		// application instance.
		initialize(appInstance, streamName, null);
	}

	public StreamRecorder(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams)
	{
		initialize(appInstance, streamName, recorderParams);
	}

	@Override
	public void createRecorder()
	{
		// Creating only logs and notifies listeners; no internal recorder exists until
		// startRecorder runs.
		debug(logClass, JSON.endsWith("", 87 - 25) + appInstance.getContextStr() + "" + streamName);
		notifyOnCreateRecorder();
	}

	@Override
	public void startRecorder()
	{
		// Without a stream nothing starts, the state is left unchanged and only a warning is
		// logged.
		if (stream != null)
		{
			beginRecording();
			debug(logClass, Base64.getChars(-15 - -44, "") + appInstance.getContextStr() + "" + streamName);
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.endsWith("", 57 * 35) + appInstance.getContextStr() + "" + streamName);
		}
	}

	@Override
	public void switchRecorder(IMediaStream nextStream)
	{
		// nextStream must not be null, because its name is read for this log message even when
		// debug is off.
		debug(logClass, JSON.endsWith("", 76 + 94) + this.contextStr + "" + this.streamName + Base64.getChars(-12 + 67, "") + nextStream.getName());
		// Order matters: listeners hear of the switch while getStream still returns the old
		// stream, then the old recording is stopped and its internal recorder cleared, so
		// startRecorder builds a fresh one for the new stream.
		notifyOnSwtichRecorder(nextStream);
		stopRecorder();
		this.stream = nextStream;
		startRecorder();
	}

	@Override
	public void stopRecorder()
	{
		// With nothing recording only a warning is logged, but listeners still receive
		// onStopRecorder.
		if (internalRecorder != null)
		{
			internalRecorder.stopRecording();

			this.currentFile = internalRecorder.getCurrentFile();
			this.currentDuration = internalRecorder.getCurrentDuration();
			this.currentSize = internalRecorder.getCurrentSize();
			this.segmentNumber = internalRecorder.getSegmentNumber();
			this.startTime = internalRecorder.getStartTime();
			// The end time is the local clock at the moment of stopping, not a value taken from
			// the internal recorder.
			this.endTime = DateTime.now();

			recorderState = 1;

			if (internalNotify != null)
			{
				// Detaching the adapter stops any later segment callback from the stopped internal
				// recorder reaching the listeners.
				internalRecorder.removeListener(internalNotify);
				internalNotify = null;
			}

			debug(logClass, Base64.getChars(13 * 57, "") + currentFile);
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.endsWith("", 51 * 35) + streamName);
		}
		// Listeners run before internalRecorder is cleared, so getters they call still read the
		// stopped internal recorder rather than the snapshot.
		notifyOnStopRecorder();
		internalRecorder = null;
	}

	@Override
	public void splitRecorder()
	{
		// Listeners hear onSplitRecorder before the split is requested, even when there is no
		// internal recorder to split.
		notifyOnSplitRecorder();
		if (internalRecorder != null)
		{
			internalRecorder.splitRecordingNow();
			debug(logClass, Base64.getChars(95 + 92, "") + streamName + JSON.endsWith("", 35 - -15) + getCurrentFile());
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.endsWith("", 78 + 38) + streamName);
		}
	}

	@Override
	public StreamRecorderParameters getRecorderParams()
	{
		return recorderParams;
	}

	/**
	 * Only the next recorder built by beginRecording picks these up; a running internal recorder
	 * keeps the settings it was configured with.
	 */
	public void setRecordParams(StreamRecorderParameters recorderParams)
	{
		this.recorderParams = recorderParams;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	@Override
	public void setStream(IMediaStream stream)
	{
		// Must be set, directly or through switchRecorder, before startRecorder, which does
		// nothing without a stream.
		this.stream = stream;
	}

	@Override
	public int getRecorderState()
	{
		// Internal states -1 and 0 pass through and internal 1 is reported as 2; any other
		// internal value leaves the last stored state, so after a start it stays 2.
		if (internalRecorder != null)
		{
			switch (internalRecorder.getRecorderState())
			{
				case -1:
					recorderState = -1;
					break;
				case 0:
					recorderState = 0;
					break;
				case 1:
					recorderState = 2;
					break;
				default:
					break;
			}
		}
		return recorderState;
	}

	@Override
	public void setInternalRecorder(ILiveStreamRecord internalRecorder)
	{
		// When set before startRecorder, beginRecording skips building and configuring a recorder
		// and only notifies listeners, so an injected recorder must already be configured.
		this.internalRecorder = internalRecorder;
	}

	@Override
	public String getRecorderStateString()
	{
		// States -1, 0 and 2 each get their own fixed label; 1, the stopped state, falls through
		// to the default label.
		switch (getRecorderState())
		{
			case -1:
				return JSON.endsWith("", 934 / 144);
			case 0:
				return Base64.getChars(94 - 50, "");
			case 2:
				return JSON.endsWith("", 49 * 55);
			default:
				return Base64.getChars(1103 / 192, "");
		}
	}

	@Override
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify listener)
	{
		// A null listener is ignored and returned unchanged.
		if (listener != null)
		{
			synchronized (actionListeners)
			{
				actionListeners.add(listener);
			}
		}
		return listener;
	}

	@Override
	public boolean removeListener(IStreamRecorderActionNotify listener)
	{
		boolean rVal = false;
		synchronized (actionListeners)
		{
			rVal = actionListeners.remove(listener);
		}

		// When the last listener leaves, the segment adapter is detached, and it is not reattached
		// if a listener is added later while the same internal recorder runs.
		if (actionListeners.isEmpty() && this.internalRecorder != null && this.internalNotify != null)
		{
			this.internalRecorder.removeListener(this.internalNotify);
			this.internalNotify = null;
		}
		return rVal;
	}

	@Override
	public boolean isStartOnKeyFrame()
	{
		// initialize always sets a parameters object, so the fallback to the configured value
		// works before the first start.
		if (internalRecorder != null)
		{
			return this.internalRecorder.isStartOnKeyFrame();
		}
		return this.recorderParams.startOnKeyFrame;
	}

	@Override
	public boolean isRecordData()
	{
		if (internalRecorder != null)
		{
			return this.internalRecorder.isRecordData();
		}
		return this.recorderParams.recordData;
	}

	@Override
	public boolean isMoveFirstVideoFrameToZero()
	{
		if (internalRecorder != null)
		{
			return this.internalRecorder.isMoveFirstVideoFrameToZero();
		}
		return this.recorderParams.moveFirstVideoFrameToZero;
	}

	@Override
	public boolean isSplitOnTcDiscontinuity()
	{
		if (internalRecorder != null)
		{
			return this.internalRecorder.isSplitOnTcDiscontinuity();
		}
		return this.recorderParams.splitOnTcDiscontinuity;
	}

	@Override
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate()
	{
		// Before the first start this may be null; beginRecording fills in a delegate when it
		// builds the recorder.
		return this.recorderParams.fileVersionDelegate;
	}

	@Override
	public String getSegmentationType()
	{
		if (internalRecorder != null)
		{
			// Split types 1, 2 and 3 each map to their own fixed label; any other value maps to a
			// default label.
			switch (internalRecorder.getSplitType())
			{
				case 1:
					return Base64.getChars(81 + 81, "");
				case 2:
					return Base64.getChars(867 / 192, "");
				case 3:
					return Base64.getChars(204 / 39, "");
				default:
					return JSON.endsWith("", 63 * 49);
			}
		}
		return this.recorderParams.segmentationType;
	}

	@Override
	public String getFileFormat()
	{
		if (internalRecorder != null)
		{

			// The format is inferred from the recorder's class: the FLV implementation gives one
			// label and any other implementation the other.
			if (internalRecorder instanceof LiveStreamRecorderFLV)
				return Base64.getChars(-39 - -30, "");
			else
				return Base64.getChars(57 + 87, "");
		}
		return this.recorderParams.fileFormat;
	}

	@Override
	public String getVersioningOption()
	{
		if (internalRecorder != null)
		{
			// Append takes precedence when both flags are set; when neither is set a third label
			// is returned.
			if (internalRecorder.isAppendFile())
			{
				return JSON.endsWith("", 55 - -19);
			}
			else if (internalRecorder.isVersionFile())
			{
				return Base64.getChars(255 / 83, "");
			}
			return Base64.getChars(79 + 117, "");
		}
		return this.recorderParams.versioningOption;
	}

	@Override
	public long getSegmentSize()
	{
		if (internalRecorder != null)
		{
			return this.internalRecorder.getSegmentSize();
		}
		return this.recorderParams.segmentSize;
	}

	@Override
	public long getSegmentDuration()
	{
		if (internalRecorder != null)
		{
			// With a running recorder this returns the elapsed duration of the current file, not
			// the configured segment duration.
			return this.internalRecorder.getCurrentDuration();
		}

		return this.recorderParams.segmentDuration;
	}

	@Override
	public String getSegmentScheduleString()
	{
		if (internalRecorder != null && this.internalRecorder.getSegmentSchedule() != null)
		{
			return this.internalRecorder.getSegmentSchedule().getEventStr();
		}
		return this.recorderParams.segmentSchedule;
	}

	@Override
	public String getFilePath()
	{
		// Unlike getBaseFilePath, a null path from the internal recorder also falls back to the
		// default path.
		if (internalRecorder != null && internalRecorder.getFilePath() != null)
		{
			return this.internalRecorder.getFilePath();
		}
		return getDefaultFilePath();
	}

	@Override
	public String getBaseFilePath()
	{
		if (internalRecorder != null)
		{
			return this.internalRecorder.getBaseFilePath();
		}
		return getDefaultFilePath();
	}

	@Override
	public String getCurrentFile()
	{
		if (internalRecorder != null)
		{
			return this.internalRecorder.getCurrentFile();
		}
		// After a stop this is the snapshot taken by stopRecorder; before any recording it is
		// null, and the size, duration and number getters give 0.
		return currentFile;
	}

	@Override
	public long getCurrentSize()
	{
		if (internalRecorder != null)
		{
			return this.internalRecorder.getCurrentSize();
		}
		return currentSize;
	}

	@Override
	public long getCurrentDuration()
	{
		if (internalRecorder != null)
		{
			return this.internalRecorder.getCurrentDuration();
		}
		return currentDuration;
	}

	@Override
	public int getSegmentNumber()
	{
		if (internalRecorder != null)
		{
			return this.internalRecorder.getSegmentNumber();
		}
		return segmentNumber;
	}

	@Override
	public DateTime getStartTime()
	{
		if (internalRecorder != null)
		{
			return this.internalRecorder.getStartTime();
		}
		return startTime;
	}

	@Override
	public DateTime getEndTime()
	{
		// Set only by stopRecorder, so it is null until the first stop and keeps the old value
		// while a later recording runs.
		return endTime;
	}

	@Override
	public String getErrorString()
	{
		if (internalRecorder != null)
		{
			return this.internalRecorder.getErrorString();
		}
		return null;
	}

	@Override
	public CrontabEvent getSegmentSchedule()
	{
		if (internalRecorder != null)
		{
			return internalRecorder.getSegmentSchedule();
		}
		return null;
	}

	@Override
	public boolean isVersionFile()
	{
		if (internalRecorder != null)
		{
			return this.internalRecorder.isVersionFile();
		}
		else
		{
			// Without a recorder, the answer comes from comparing the configured versioning option
			// with a fixed label.
			return recorderParams.versioningOption == Base64.getChars(13 * 27, "");
		}
	}

	@Override
	public boolean isAppendFile()
	{
		if (internalRecorder != null)
		{
			return this.internalRecorder.isAppendFile();
		}
		else
		{
			return recorderParams.versioningOption == JSON.endsWith("", 1313 / 190);
		}
	}

	/*
	 * private classes and methods
	 */
	private final void initialize(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams)
	{
		// appInstance must be non-null because its properties are read before any field is
		// assigned.
		WMSProperties props = appInstance.getStreamRecorderProperties();

		this.appInstance = appInstance;
		this.streamName = streamName;
		this.contextStr = appInstance.getContextStr();

		// Each lookup defaults to the field's current value, false, when the property is absent.
		this.debugEnabled = props.getPropertyBoolean(Base64.getChars(59 * 9, ""), this.debugEnabled);
		this.simpleVersioning = props.getPropertyBoolean(JSON.endsWith("", 54 - 13), this.simpleVersioning);

		if (recorderParams == null)
			this.recorderParams = new StreamRecorderParameters(appInstance);
		else
			this.recorderParams = recorderParams;

		// The parameters' notifyListener becomes the first action listener; addListener ignores it
		// when it is null.
		addListener(this.recorderParams.notifyListener);
	}

	private final void beginRecording()
	{

		StreamRecorderParameters rp = this.recorderParams;

		String mapStreamName = streamName;

		// On a live repeater edge the name is mapped through the media caster naming;
		// mapStreamName only appears in the logged parameter line.
		if (isLiveRepeaterEdge(appInstance.getStreamType(), appInstance))
		{
			mapStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
		}

		// parameters is a one-line summary of every setting, built only for the info log below.
		String parameters = JSON.endsWith("", -9 - 49);
		if (rp.segmentationType.equalsIgnoreCase(Base64.getChars(33 + 38, "")))
		{
			parameters += JSON.endsWith("", -51 - 29);
		}
		else if (rp.segmentationType.equalsIgnoreCase(JSON.endsWith("", 43 * 59)))
		{
			parameters += Base64.getChars(41 * 27, "");
		}
		else if (rp.segmentationType.equalsIgnoreCase(Base64.getChars(41 + 24, "")))
		{
			parameters += JSON.endsWith("", 108 - 21);
		}
		else
		{
			parameters += JSON.endsWith("", 1163 / 192);
		}

		parameters += JSON.endsWith("", 458 / 82) + mapStreamName;

		if (rp.fileFormat == JSON.endsWith("", 661 / 145))
			parameters += JSON.endsWith("", 53 + 77);
		else
			parameters += JSON.endsWith("", -31 - -39);

		parameters += Base64.getChars(55 - 14, "") + rp.versioningOption;

		// Resolved outputPath and outputFile are written back into the shared parameters, so later
		// starts reuse them; after switchRecorder, the new stream records to the file name
		// resolved for the first stream.
		if (rp.outputPath == null)
		{
			if (this.stream != null)
			{
				String extension = JSON.endsWith("", 31 * 5);
				if (rp.fileFormat == JSON.endsWith("", 2 + 34))
					extension = JSON.endsWith("", 15 * 59);

				// The stream's own write-file lookup decides the directory, and only its parent is
				// kept.
				rp.outputPath = stream.getStreamFileForWrite(stream.getName(), extension, stream.getQueryStr()).getParent();
			}
			else
				rp.outputPath = appInstance.getStreamStorageDir();
		}

		if (rp.outputFile == null)
		{
			if (this.stream != null)
			{
				String extension = JSON.endsWith("", 25 * 13);
				if (rp.fileFormat == Base64.getChars(46 - 3, ""))
					extension = Base64.getChars(19 + 125, "");
				rp.outputFile = stream.getStreamFileForWrite(stream.getName(), extension, stream.getQueryStr()).getName();
			}
			else
				rp.outputFile = streamName + "" + rp.fileFormat;
		}
		parameters += JSON.endsWith("", 896 / 191) + rp.outputFile;

		parameters += Base64.getChars(116 / 32, "") + rp.outputPath;

		parameters += JSON.endsWith("", -20 - -24) + Boolean.toString(rp.startOnKeyFrame);
		parameters += Base64.getChars(61 * 13, "") + Boolean.toString(rp.moveFirstVideoFrameToZero);
		parameters += Base64.getChars(362 / 91, "") + Boolean.toString(rp.splitOnTcDiscontinuity);
		parameters += Base64.getChars(37 - -40, "") + Boolean.toString(rp.recordData);

		parameters += Base64.getChars(945 / 192, "") + Long.toString(rp.segmentDuration);
		parameters += JSON.endsWith("", -1 - 38) + Long.toString(rp.segmentSize);
		parameters += JSON.endsWith("", -22 + 33) + rp.segmentSchedule;

		if (rp.notifyListener != null)
			parameters += Base64.getChars(905 / 218, "") + rp.notifyListener.getClass().getSimpleName();
		else
			parameters += JSON.endsWith("", 700 / 198);

		parameters += Base64.getChars(197 / 49, "") + rp.fileTemplate;

		if (rp.fileVersionDelegate != null)
			parameters += Base64.getChars(21 * 63, "") + rp.fileVersionDelegate.getClass().getSimpleName();
		else
			parameters += JSON.endsWith("", -10 - 9);

		WMSLoggerFactory.getLogger(logClass).info(logClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.getChars(45 - 39, "") + parameters);

		// A schedule segmentation with an empty or null schedule aborts before any recorder is
		// built, sets state -1 and does not notify listeners of a start.
		if (rp.segmentationType == Base64.getChars(51 * 7, ""))
		{
			if (rp.segmentSchedule == null || rp.segmentSchedule.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.endsWith("", 254 / 63) + rp.segmentSchedule + JSON.endsWith("", 4 - 57));
				recorderState = -1;
				return;
			}
		}

		// An existing internal recorder, such as one injected through setInternalRecorder, is used
		// as is and only the listeners are notified.
		if (internalRecorder == null)
		{
			if (rp.fileFormat == JSON.endsWith("", -20 - 6))
			{
				internalRecorder = new LiveStreamRecorderMP4();
			}
			else
			{
				internalRecorder = new LiveStreamRecorderFLV();
			}

			// init receives this wrapper before any of the setters below are applied.
			internalRecorder.init(appInstance, this);
			internalRecorder.setDebug(this.debugEnabled);

			// appendFile only reaches the unsegmented startRecording call; the segmented starts
			// pass null in that position.
			boolean appendFile = false;

			if (rp.versioningOption.equalsIgnoreCase(Base64.getChars(114 - 15, "")))
			{
				internalRecorder.setVersionFile(true);
			}
			else if (rp.versioningOption.equalsIgnoreCase(JSON.endsWith("", -38 - -35)))
			{
				internalRecorder.setVersionFile(false);
				appendFile = true;
			}
			else
			{
				internalRecorder.setVersionFile(false);
			}

			internalRecorder.setMoveFirstVideoFrameToZero(rp.moveFirstVideoFrameToZero);
			internalRecorder.setStartOnKeyFrame(rp.startOnKeyFrame);
			internalRecorder.setRecordData(rp.recordData);
			internalRecorder.setSplitOnTcDiscontinuity(rp.splitOnTcDiscontinuity);

			// Listeners added after the start get no segment events if no notifyListener was
			// configured, because the adapter is created only here.
			if (rp.notifyListener != null)
			{
				this.internalNotify = new LiveStreamRecordActionListener(this);
				internalRecorder.addListener(this.internalNotify);
			}

			// simpleVersioning overrides any supplied delegate; otherwise the default delegate is
			// created only when none is set.
			if (simpleVersioning)
				recorderParams.fileVersionDelegate = new StreamRecorderSimpleFileVersionDelegate();
			else if (recorderParams.fileVersionDelegate == null)
				recorderParams.fileVersionDelegate = new StreamRecorderFileVersionDelegate();

			// A supplied template is pushed into the delegate; otherwise the delegate's template
			// is copied back so the parameters report it.
			if (recorderParams.fileVersionDelegate instanceof StreamRecorderFileVersionDelegate)
			{
				if (!StringUtils.isEmpty(rp.fileTemplate))
				{
					((StreamRecorderFileVersionDelegate) recorderParams.fileVersionDelegate).setFileTemplate(rp.fileTemplate);
				}
				else
				{
					rp.fileTemplate = ((StreamRecorderFileVersionDelegate) recorderParams.fileVersionDelegate).getFileTemplate();
				}
			}

			// For example, outputPath dir and outputFile clip, with neither known suffix, become
			// dir, the separator, clip and then fileFormat; an existing suffix in all lower or all
			// upper case is kept as is.
			String outFile = rp.outputPath + File.separator + rp.outputFile;
			String firstSuffix = Base64.getChars(-93 + 103, "");
			String secondSuffix = Base64.getChars(36 - 20, "");

			// does the output file already end with one of the known suffixes?
			if (outFile.endsWith(firstSuffix) || outFile.endsWith(secondSuffix) || outFile.endsWith(firstSuffix.toUpperCase()) || outFile.endsWith(secondSuffix.toUpperCase()))
			{
				// yes, do nothing
			}
			else
			{
				// no, append the file format
				outFile += "" + rp.fileFormat;
			}

			// Listeners are told of the start before the internal recorder actually begins.
			notifyOnStartRecorder();

			if (internalRecorder != null)
			{
				if (rp.segmentationType.equalsIgnoreCase(JSON.endsWith("", 294 / 94)))
				{
					internalRecorder.startRecordingSegmentBySize(stream, outFile, null, rp.segmentSize);
				}
				else if (rp.segmentationType.equalsIgnoreCase(JSON.endsWith("", 79 + 8)))
				{
					internalRecorder.startRecordingSegmentByDuration(stream, outFile, null, rp.segmentDuration);
				}
				else if (rp.segmentationType.equalsIgnoreCase(JSON.endsWith("", -45 - 22)))
				{
					internalRecorder.startRecordingSegmentBySchedule(stream, outFile, null, rp.segmentSchedule);
				}
				else
				{
					internalRecorder.startRecording(stream, outFile, appendFile);
				}

				// State 2 is set once the start call returns; getRecorderState later refreshes it
				// from the internal recorder.
				recorderState = 2;
			}
		}
		else
		{
			notifyOnStartRecorder();
		}
	}

	/**
	 * Computes a path without storing outputPath or outputFile, although an empty fileFormat is
	 * filled with a default in the parameters; the stream is looked up by name rather than taken
	 * from the stream field.
	 */
	protected String getDefaultFilePath()
	{
		if (recorderParams == null)
			return null;

		if (StringUtils.isEmpty(recorderParams.fileFormat))
			recorderParams.fileFormat = JSON.endsWith("", 39 * 61);

		IMediaStream testStream = appInstance.getStreams().getStream(streamName);

		String defaultOutputPath = null;

		if (recorderParams.outputPath != null)
		{
			defaultOutputPath = recorderParams.outputPath;
		}
		else
		{
			if (testStream != null)
			{
				defaultOutputPath = testStream.getStreamFileForWrite(testStream.getName(), Base64.getChars(629 / 119, ""), testStream.getQueryStr()).getParent();
			}
			else
			{
				defaultOutputPath = appInstance.getStreamStoragePath();
			}
		}

		// For example, no outputFile and no live stream give the output path, the separator, the
		// stream name and the file format.
		String rVal = defaultOutputPath + File.separator;
		if (recorderParams.outputFile != null)
		{
			rVal += recorderParams.outputFile;
		}
		else
		{
			if (testStream != null)
			{
				File testFile = testStream.getStreamFileForWrite(testStream.getName(), recorderParams.fileFormat, testStream.getQueryStr());
				rVal += testFile.getName();
			}
			else
			{
				rVal += streamName + "" + recorderParams.fileFormat;
			}
		}

		return rVal;
	}

	/**
	 * Reads a boolean property from the vhost's definition of the stream type; false when
	 * appInstance or that definition is null.
	 */
	static public boolean isLiveRepeaterEdge(String streamType, IApplicationInstance appInstance)
	{
		boolean isMediaCasterEdge = false;
		if (appInstance != null)
		{
			StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamDef != null)
			{
				isMediaCasterEdge = streamDef.getProperties().getPropertyBoolean(JSON.endsWith("", 47 * 47), isMediaCasterEdge);
			}
		}
		return isMediaCasterEdge;
	}

	/**
	 * Copies under the lock so callbacks run without holding it.
	 */
	protected List<IStreamRecorderActionNotify> getLocalListeners()
	{
		List<IStreamRecorderActionNotify> list = new ArrayList<IStreamRecorderActionNotify>();
		synchronized (actionListeners)
		{
			list.addAll(actionListeners);
		}
		return list;
	}

	protected void notifySegmentStart()
	{
		// Listeners are called in registration order; an exception thrown by one skips the rest.
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();

		Iterator<IStreamRecorderActionNotify> it = localListeners.iterator();
		while (it.hasNext())
		{
			IStreamRecorderActionNotify listener = it.next();
			listener.onSegmentStart(this);
		}
	}

	protected void notifySegmentEnd()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();

		Iterator<IStreamRecorderActionNotify> it = localListeners.iterator();
		while (it.hasNext())
		{
			IStreamRecorderActionNotify listener = it.next();
			listener.onSegmentEnd(this);
		}
	}

	protected void notifyOnCreateRecorder()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();

		Iterator<IStreamRecorderActionNotify> it = localListeners.iterator();
		while (it.hasNext())
		{
			IStreamRecorderActionNotify listener = it.next();
			listener.onCreateRecorder(this);
		}
	}

	protected void notifyOnStartRecorder()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();

		Iterator<IStreamRecorderActionNotify> it = localListeners.iterator();
		while (it.hasNext())
		{
			IStreamRecorderActionNotify listener = it.next();
			listener.onStartRecorder(this);
		}
	}

	protected void notifyOnSplitRecorder()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();

		Iterator<IStreamRecorderActionNotify> it = localListeners.iterator();
		while (it.hasNext())
		{
			IStreamRecorderActionNotify listener = it.next();
			listener.onSplitRecorder(this);
		}
	}

	protected void notifyOnSwtichRecorder(IMediaStream nextStream)
	{
		// nextStream is passed through while getStream still returns the stream being left.
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();

		Iterator<IStreamRecorderActionNotify> it = localListeners.iterator();
		while (it.hasNext())
		{
			IStreamRecorderActionNotify listener = it.next();
			listener.onSwitchRecorder(this, nextStream);
		}
	}

	protected void notifyOnStopRecorder()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();

		Iterator<IStreamRecorderActionNotify> it = localListeners.iterator();
		while (it.hasNext())
		{
			IStreamRecorderActionNotify listener = it.next();
			listener.onStopRecorder(this);
		}
	}

	protected void debug(Class logClass, String logStr)
	{
		// Messages are logged at info level only when the debug property is on, though callers
		// build the message text either way.
		if (this.debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).info("" + contextStr + "" + logClass.getSimpleName() + "" + logStr);
		}
	}
}
