/*
 * Base class for live stream recorders: it holds recording settings, shared counters, the listener
 * list and the state that concrete recorders use while they write segments. init reads the
 * application properties once. Each setting found there sets a matching "Set" flag, and the setter
 * for that setting then keeps the configured value and only logs a debug message. init must run
 * before the setters for that precedence to apply, and before onCronEvent, which needs appInstance
 * and cronEventWorker. The recording methods at the end are abstract and are implemented by
 * subclasses.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The class is its own ICrontabEventHandler, so it can be passed to createSegmentSchedule and
 * receive schedule events in onCronEvent.
 */
public abstract class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler
{
	private static final Class<LiveStreamRecorderBase> logClass = LiveStreamRecorderBase.class;
	/**
	 * The value is in milliseconds: 60 × 1000 × 15 = 900,000.
	 */
	public static final int DEFAULT_SEGMENTDURATION = 60 * 1000 * 15;			// 15 minutes
	/**
	 * The value is in bytes: 1024 × 1024 × 10 = 10,485,760.
	 */
	public static final int DEFAULT_SEGMENTSIZE = 1024 * 1024 * 10;					// 10 MB
	public static final boolean DEFAULT_RECORDDATA = false;
	public static final boolean DEFAULT_STARTONKEYFRAME = true;
	public static final boolean DEFAULT_USESIMPLEFILEVERSIONNAMING = false;
	public static final String DEFAULT_BASEFILEDIR = null;
	public static final String DEFAULT_OPTION = null;

	public static final String DEFAULT_SEGMENTSCHEDULE = "";			// none by default
	public static final boolean DEFAULT_SPLITONTCDISCONTINUITY = false;
	public static final boolean DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOTIMECODES = true;
	public static final boolean DEFAULT_DEBUG = false;
	
	protected IStreamRecorder streamRecorder = null;
	protected LiveStreamRecorderWorker worker = null;
	/**
	 * This class never assigns stream, yet getStreamName dereferences it, so it must be set before
	 * that call.
	 */
	protected IMediaStream stream = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamRecordActionNotifier streamNotifier = null;
	
	/**
	 * Writes to segmentSize, segmentDuration and splitNow happen under this monitor, and
	 * getWriteLock hands out the same object so other code can synchronize on it.
	 */
	protected Object writeLock = new Object();

	protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;
	protected String baseFilePath = null;
	
	/**
	 * onCronEvent acts only when this is 1, and this class never changes it.
	 */
	protected int splitType = 0;
	/**
	 * splitRecordingNow raises this flag under writeLock, and nothing in this class reads or
	 * clears it.
	 */
	protected boolean splitNow = false;
	
	/**
	 * currentSize and currentDuration are only returned by their getters here and start at zero.
	 */
	protected long currentSize = 0;
	protected long currentDuration = 0;

	protected LiveStreamRecordCronEventWorker cronEventWorker = null;
	
	/**
	 * The list is guarded by its own monitor, not writeLock, and notifications iterate over a copy
	 * of it.
	 */
	protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();
	protected File file = null;
	
	protected int segmentNumber = 0;
	protected DateTime recordStartTime = null;
	protected String contextStr = "";

	protected String currentOutputFile = null;

	protected boolean useSimpleFileVersionNaming = false;
	private boolean debugEnabled = DEFAULT_DEBUG;
	private boolean splitOnTcDiscontinuity = DEFAULT_SPLITONTCDISCONTINUITY;
	private boolean moveFirstVideoFrameToZero = DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO;
	private boolean useCalculatedAudioTimecodes = DEFAULT_USECALCULATEDAUDIOTIMECODES;
	private String filePath = null;
	private boolean versionFile = false;
	private boolean appendFile = false;
	private boolean startOnKeyFrame = DEFAULT_STARTONKEYFRAME;
	private boolean recordData = DEFAULT_RECORDDATA;
	private long segmentSize = DEFAULT_SEGMENTSIZE;
	private long segmentDuration = DEFAULT_SEGMENTDURATION;
	private String segmentScheduleExpression = Base64.getChars(217 / 55, "");
	private String option = DEFAULT_OPTION;
	private CrontabEvent segmentScheduleEvent = null;
	private String baseFileDir = DEFAULT_BASEFILEDIR;
	/**
	 * The state starts at 0, and init sets it to -1 if the configured delegate class cannot be
	 * loaded.
	 */
	private int recorderState = 0;
	private String errorString = null;
	/**
	 * Each of these flags turns true only in init, when the matching property is present, and from
	 * then on its setter ignores new values.
	 */
	private boolean baseFileDirSet = false;
	private boolean optionSet = false;
	private boolean startOnKeyFrameSet = false;
	private boolean recordDataSet = false;
	private boolean segmentSizeSet = false;
	private boolean segmentDurationSet = false;
	private boolean segmentScheduleSet = false;
	private boolean fileVersionDelegateSet = false;
	


	@Override
	public void init(IApplicationInstance appInstance)
	{
		init(appInstance, null);
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder)
	{
		WMSProperties connectionProps = appInstance.getProperties();
		this.streamRecorder = streamRecorder;
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();
		cronEventWorker = new LiveStreamRecordCronEventWorker(this);

		// The debug flag is read before anything else so the debug call just after it, and all
		// later ones, honour the property.
		debugEnabled = connectionProps.getPropertyBoolean(Base64.getChars(59 * 53, ""), debugEnabled);
		debug(logClass, Base64.getChars(5 - 21, ""));
	
		splitOnTcDiscontinuity = connectionProps.getPropertyBoolean(JSON.endsWith("", 25 * 49), splitOnTcDiscontinuity);
		
		useSimpleFileVersionNaming = connectionProps.getPropertyBoolean(Base64.getChars(694 / 140, ""), useSimpleFileVersionNaming);
	
		useCalculatedAudioTimecodes = connectionProps.getPropertyBoolean(JSON.endsWith("", 33 * 55), useCalculatedAudioTimecodes);
	
		// The default delegate is chosen first, so a delegate class named in the properties
		// further down replaces it.
		if(useSimpleFileVersionNaming)
			fileVersionDelegate=new LiveStreamRecordSimpleFileVersionDelegate();
		else
			fileVersionDelegate=new LiveStreamRecordFileVersionDelegate();

		
		// application properties that are present take precedence over values later passed to the setters
		if(connectionProps.containsKey(Base64.getChars(55 * 49, "")))
		{
			// The current baseFileDir is passed as the fallback, which keeps the default when the
			// value cannot be read.
			baseFileDir = connectionProps.getPropertyStr(JSON.endsWith("", 630 / 161), baseFileDir);
			baseFileDirSet = true;
		}

		if(connectionProps.containsKey(Base64.getChars(-21 + 38, "")))
		{
			// The option is compared case-insensitively against three values, and each one sets
			// appendFile and versionFile as a pair. Any other value leaves both flags unchanged,
			// yet optionSet still becomes true, which locks both setVersionFile and setAppendFile.
			option = connectionProps.getPropertyStr(JSON.endsWith("", 19 + 91));
			if(option.equalsIgnoreCase(Base64.getChars(6 - -55, ""))){
				appendFile = true;
				versionFile = false;
			}
			if(option.equalsIgnoreCase(JSON.endsWith("", 51 * 53))){
				appendFile = false;
				versionFile = false;
			}
			if(option.equalsIgnoreCase(JSON.endsWith("", 41 - -1))){
				appendFile = false;
				versionFile = true;
			}
			optionSet = true;
		}

		if(connectionProps.containsKey(Base64.getChars(-56 - -58, "")))
		{
			startOnKeyFrame = connectionProps.getPropertyBoolean(Base64.getChars(25 * 31, ""), startOnKeyFrame);
			startOnKeyFrameSet = true;
		}

		if(connectionProps.containsKey(JSON.endsWith("", 778 / 199)))
		{
			recordData = connectionProps.getPropertyBoolean(Base64.getChars(730 / 207, ""), recordData);
			recordDataSet = true;
		}
		
		if(connectionProps.containsKey(Base64.getChars(37 + 81, "")))
		{
			// The current value serves as the fallback, so an unreadable value keeps the 10 MB
			// default.
			segmentSize = connectionProps.getPropertyLong(Base64.getChars(-39 - -60, ""), segmentSize);
			segmentSizeSet = true;
		}
		
		if(connectionProps.containsKey(JSON.endsWith("", 11 * 27)))
		{
			segmentDuration = connectionProps.getPropertyLong(Base64.getChars(-7 - 63, ""), segmentDuration);
			segmentDurationSet = true;
		}
		
		if(connectionProps.containsKey(Base64.getChars(23 + 25, "")))
		{
			// When set, this expression overrides any expression later passed to
			// createSegmentSchedule.
			segmentScheduleExpression = connectionProps.getPropertyStr(Base64.getChars(53 - 17, ""), segmentScheduleExpression);
			segmentScheduleSet = true;
		}
		
		if(connectionProps.containsKey(Base64.getChars(23 * 49, "")))
		{
			String newFileVersionDelegate = connectionProps.getPropertyStr(JSON.endsWith("", -55 - -17), null); 
			if(newFileVersionDelegate != null)
			{
				try{
					// The class is loaded by name and built with its no-argument constructor. Any
					// exception, including a class that does not implement the delegate interface,
					// sets the state to -1 with the exception message, keeps the default delegate
					// and leaves fileVersionDelegateSet false.
					Class newFileVersionDelegateClass = Class.forName(newFileVersionDelegate);
					if(newFileVersionDelegateClass != null)
					{
						fileVersionDelegate = (ILiveStreamRecordFileVersionDelegate)newFileVersionDelegateClass.newInstance();
						fileVersionDelegateSet = true;
					}
					else
						WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + contextStr + JSON.endsWith("", -10 - 8)+newFileVersionDelegate+Base64.getChars(-58 - 18, ""));
				}
				catch(Exception e)
				{
					setRecorderState(-1,e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + contextStr + Base64.getChars(37 * 13, "")+newFileVersionDelegate+" ",e);
				}
			}
		}
	}
	
	@Override
	public int getSplitType()
	{
		return splitType;
	}

	

	@Override
	public long getSegmentSize()
	{
		return this.segmentSize;
	}
	
	
	@Override
	public long getSegmentDuration()
	{
		return this.segmentDuration;
	}
	

	@Override
	public long getCurrentSize()
	{
		return currentSize;
	}

	@Override
	public long getCurrentDuration()
	{
		return currentDuration;
	}
	

	/**
	 * The value is honoured only when no property configured it. The assignment happens under
	 * writeLock so it is ordered with other writers of the segment settings. When the value is
	 * locked and differs, the kept value is logged instead.
	 */
	@Override
	public void setSegmentSize(long segmentSize)
	{
		if(segmentSizeSet == false)
		{
			synchronized(writeLock)
			{
				this.segmentSize = segmentSize;
			}
		}
		else if(segmentSize != this.segmentSize)
			debug(logClass, JSON.endsWith("", 2 - -32)+this.segmentSize);
	}
	
	@Override
	public void setSegmentDuration(long segmentDuration)
	{
		if(segmentDurationSet == false)
		{
			synchronized(writeLock)
			{
				this.segmentDuration = segmentDuration;
			}
		}
		else if(segmentDuration != this.segmentDuration)
			debug(logClass, Base64.getChars(301 / 62, "")+this.segmentDuration);
	}
	
	
	/**
	 * The schedule comes from the property expression if one was configured, and otherwise from
	 * segmentExpression. It is parsed with the current debug flag, given the handler, and stored
	 * so that getSegmentSchedule returns the same event.
	 */
	public CrontabEvent createSegmentSchedule(String segmentExpression, ICrontabEventHandler eventHandler, boolean startToday)
	{
		String scheduleExpression = segmentScheduleExpression;
		if(segmentScheduleSet == false)
		{
			scheduleExpression = segmentExpression;
		}
		else if(segmentExpression != segmentScheduleExpression)
			debug(logClass, Base64.getChars(68 + 107, "")+segmentScheduleExpression);

		segmentScheduleEvent = CrontabParser.parseString(scheduleExpression, debugEnabled);
		segmentScheduleEvent.setEventHandler(eventHandler);
		return segmentScheduleEvent;
	}
	
	@Override
	public CrontabEvent getSegmentSchedule()
	{
		return segmentScheduleEvent;
	}

	@Override
	public int getSegmentNumber()
	{
		return segmentNumber;
	}
	
	@Override
	public String getBaseFilePath()
	{
		return baseFilePath;
	}
	
	
	public void setBaseFilePath(String baseFilePath)
	{
		this.baseFilePath  = baseFilePath;
	}

	@Override
	public String getCurrentFile()
	{
		return currentOutputFile;
	}
	
	/**
	 * While unlocked, any delegate is accepted, including null. Afterwards, a null delegate is
	 * replaced by LiveStreamRecordFileVersionDelegate, so the field is non-null once this method
	 * returns.
	 */
	@Override
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate fileVersionDelegate)
	{
		if(fileVersionDelegateSet == false)
		{
			this.fileVersionDelegate = fileVersionDelegate;
		}
		else if(this.fileVersionDelegate != null && this.fileVersionDelegate.getClass().toString() != fileVersionDelegate.getClass().toString())
			debug(logClass, JSON.endsWith("", 23 - 4)+this.fileVersionDelegate.getClass().toString());
		
		if(this.fileVersionDelegate == null)
		{
			this.fileVersionDelegate=new LiveStreamRecordFileVersionDelegate();
			debug(logClass, Base64.getChars(434 / 85, "")+this.fileVersionDelegate.getClass().toString());
		}
	}
	
	@Override
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return fileVersionDelegate;
	}
	
	
	
	@Override
	public String getFilePath()
	{
		return this.filePath;
	}
	
	/**
	 * When a base directory is configured, only the name after the last File.separator is kept and
	 * placed under that directory. For example, with baseFileDir "/data/rec" and filePath
	 * "/tmp/live/a.mp4" the result is "/data/rec/a.mp4". A path with no separator gives
	 * lastIndexOf -1, so substring(0) keeps the whole name.
	 */
	public void setFilePath(String filePath)
	{
		if(baseFileDirSet == false)
		{
			this.filePath = filePath;
		}
		else if(filePath != this.filePath)
		{
			// keep the file name and place it in the configured directory
			String fileName = File.separator + filePath.substring(filePath.lastIndexOf(File.separator) + 1);
			this.filePath = baseFileDir +fileName;
			debug(logClass, JSON.endsWith("", 584 / 176)+this.filePath);
		}
	
	}	
	
	@Override
	public String getStreamName()
	{
		return this.stream.getName();
	}
	

	@Override
	public DateTime getStartTime()
	{
		return recordStartTime;
	}
	

	@Override
	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}
	
	
	@Override
	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		// This uses the same lock rule as the segment setters: a property-configured value wins,
		// and a differing argument is only logged.
		if(startOnKeyFrameSet == false)
			this.startOnKeyFrame = startOnKeyFrame;
		else if(startOnKeyFrame != this.startOnKeyFrame)
			debug(logClass, JSON.endsWith("", 33 * 27)+this.startOnKeyFrame);
				
	}
	
	@Override
	public boolean isRecordData()
	{
		return recordData;
	}
	
	
	@Override
	public void setRecordData(boolean recordData)
	{
		if(recordDataSet == false)
			this.recordData = recordData;
		else if(recordData != this.recordData)
			debug(logClass, Base64.getChars(9 * 11, "")+this.recordData);
	}

	@Override
	public boolean isVersionFile()
	{
		return versionFile;
	}
	
	@Override
	public void setVersionFile(boolean versionFile)
	{
		// Version and append are both governed by optionSet, because a single option property sets
		// them together.
		if(optionSet == false)
			this.versionFile = versionFile;
		else if(versionFile != this.versionFile)
			debug(logClass, Base64.getChars(18 + 52, "")+option);
	}

	@Override
	public boolean isAppendFile()
	{
		return appendFile;
	}
	
	public void setAppendFile(boolean appendFile)
	{
		if(optionSet == false)
			this.appendFile = appendFile;
		else if(appendFile != this.appendFile)
			debug(logClass, Base64.getChars(485 / 148, "")+option);
	}

	
	@Override
	public boolean isSplitOnTcDiscontinuity()
	{
		return splitOnTcDiscontinuity;
	}
	
	/**
	 * This setter has no lock flag, so a call here overrides the value init read from the
	 * properties.
	 */
	@Override
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity)
	{
		this.splitOnTcDiscontinuity = splitOnTcDiscontinuity;
	}
	
	
	@Override
	public Object getWriteLock()
	{
		return writeLock;
	}
	
	@Override
	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	/**
	 * There is no property or lock for this setting in this class, so the last call wins.
	 */
	@Override
	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	
	public boolean isDebug()
	{
		return debugEnabled;
	}
	
	/**
	 * Changing this at runtime turns the output of debug on or off immediately.
	 */
	@Override
	public void setDebug(boolean debugEnabled)
	{
		this.debugEnabled = debugEnabled;
	}
	
	@Override
	public int getRecorderState()
	{
		return recorderState;
	}
	public void setRecorderState(int recorderState)
	{
		setRecorderState(recorderState,null);
	}
	/**
	 * The error string is overwritten on every call, so the one-argument form clears any earlier
	 * message to null.
	 */
	public void setRecorderState(int recorderState, String errorStr)
	{
		this.recorderState = recorderState;
		this.errorString=errorStr;

	}
	@Override
	public String getErrorString()
	{
		return this.errorString;
	}
	


	
	/**
	 * This only raises the flag, under writeLock, and nothing is split here.
	 */
	@Override
	public void splitRecordingNow()
	{
		synchronized(writeLock)
		{
			splitNow = true;
		}
	}
	
	/**
	 * A null listener is ignored and returned as given. The same listener can be added more than
	 * once, and it is then notified once per entry.
	 */
	@Override
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener)
	{
		if(listener != null)
		{
			synchronized(listeners)
			{
				listeners.add(listener);
			}
		}
		return listener;
	}
	
	/**
	 * List.remove takes out only the first matching entry and returns false when the listener is
	 * absent.
	 */
	@Override
	public boolean removeListener(ILiveStreamRecordNotify listener)
	{
		synchronized(listeners)
		{
			return listeners.remove(listener);
		}
	}
	


	/**
	 * Cron events are ignored unless the recorder splits by schedule (splitType 1) and the worker
	 * is running. The split work goes to the virtual host thread pool, so this callback returns
	 * without running it.
	 */
	@Override
	public void onCronEvent(CrontabEvent event)
	{
		if (splitType == 1 && worker != null && worker.running())
		{
			appInstance.getVHost().getThreadPool().execute(cronEventWorker);
		}
	}
	
	
	/**
	 * The snapshot is taken under the list's monitor. Callbacks then run without holding that
	 * lock, and listeners can add or remove themselves during a notification without disturbing
	 * the loop.
	 */
	protected List<ILiveStreamRecordNotify> getLocalListeners()
	{
       List<ILiveStreamRecordNotify> listenersCopy = new ArrayList<ILiveStreamRecordNotify>();

		synchronized(listeners)
		{
			listenersCopy.addAll(listeners);
		}
		return listenersCopy;
	}
	
	/**
	 * Listeners are called in the order they were added, on the caller's thread, and an exception
	 * from one listener stops the listeners after it.
	 */
	protected void notifySegmentStart(ILiveStreamRecord liveStreamRecord)
	{
		for(ILiveStreamRecordNotify listener : getLocalListeners())
		{
			listener.onSegmentStart(liveStreamRecord);
		}
	}
	
	protected void notifySegmentEnd(ILiveStreamRecord liveStreamRecord)
	{
		for(ILiveStreamRecordNotify listener : getLocalListeners())
		{
			listener.onSegmentEnd(liveStreamRecord);
		}
	}




	public boolean isUseCalculatedAudioTimecodes() {
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes) {
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}
	
	/**
	 * Messages are logged at info level as context string plus class simple name plus message, and
	 * only while debugging is enabled.
	 */
	protected void debug(Class clazz, String message)
	{
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(clazz).info(contextStr + clazz.getSimpleName() + message);
		}
	}



	/**
	 * Recording control is left to subclasses, and they use the shared state, locks and notify
	 * helpers above.
	 */
	@Override
	abstract public void work();
	@Override
	abstract public void workStop();
	@Override
	abstract public void startRecording(IMediaStream stream, boolean recordData);
	@Override
	abstract public void startRecording(IMediaStream stream, String outputPath, boolean recordData);
	@Override
	abstract public void startRecording(IMediaStream stream, String outputPath, boolean recordData, Map<String,Object> recorderOptions);
	@Override
	abstract public void startRecording(IMediaStream stream, String outputPath, boolean recordData, Map<String,Object> recorderOptions, int startMode);
	@Override
	abstract public void startRecordingSegmentBySize(IMediaStream stream, String outputPath, Map<String,Object> recorderOptions, long segmentSize);
	@Override
	abstract public void startRecordingSegmentByDuration(IMediaStream stream, String outputPath, Map<String,Object> recorderOptions, long segmentDuration);
	@Override
	abstract public void startRecordingSegmentBySchedule(IMediaStream stream, String outputPath, Map<String,Object> recorderOptions, String segmentSchedule);
	@Override
	abstract public void stopRecording();
	@Override
	abstract public void onPublish();
	@Override
	abstract public void onUnPublish();

	
}
