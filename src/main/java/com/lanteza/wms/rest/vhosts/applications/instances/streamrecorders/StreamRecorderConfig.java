/*
 * Exposes one live stream recorder of an application instance as a REST and XML configuration
 * object, declared for GET and POST. The vhost, application, instance and recorder names are the
 * shared state that every action uses to walk vhost, then application, then instance, then the
 * live stream record manager. loadObject resolves those names from request variables and copies a
 * running recorder's settings and progress into the annotated fields. saveObject turns the fields
 * back into StreamRecorderParameters and starts recording. stopRecordingAction,
 * splitRecordingAction and exists act on the recorder named by the fields as they stand.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorderFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamRecorder")
@WMSDescription(text = "Application Instance Stream Recorders", get = "Retrieves the specifed Stream Recorder", post = "Creates a new Stream Recorder and starts recording")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}", restVerbs = "GET,POST", xmlFilename = "Application.xml")
public class StreamRecorderConfig extends ApplicationConfigBase implements Comparable<StreamRecorderConfig> {
	/**
	 * The constants are marked with XStreamOmitField so XStream never writes them as XML elements
	 * of a recorder.
	 */
	@XStreamOmitField
	public final static String SEGMENT_NONE = "";
	@XStreamOmitField
	public final static String SEGMENT_BY_SCHEDULE = "";
	@XStreamOmitField
	public final static String SEGMENT_BY_SIZE = "";
	@XStreamOmitField
	public final static String SEGMENT_BY_DURATION = "";
	@XStreamOmitField
	public final static String RECORDER_STATE_RECORDING = "";
	@XStreamOmitField
	public final static String RECORDER_STATE_WAITING = "";
	@XStreamOmitField
	public final static String RECORDER_STATE_ERROR = "";
	@XStreamOmitField
	public final static String OPTION_APPEND = "";
	@XStreamOmitField
	public final static String OPTION_VERSION = "";
	@XStreamOmitField
	public final static String OPTION_OVERWRITE = "";
	@XStreamOmitField
	public final static String FORMAT_MP4 = "";
	@XStreamOmitField
	public final static String FORMAT_FLV = "";
	/**
	 * Builds a config for a known recorder, so the instance and recorder names are set directly
	 * rather than taken from a request.
	 */
	public StreamRecorderConfig(String vhostName, String appName, String instanceName, String recorderName) {
		super(vhostName, appName);
		
		this.instanceName = instanceName;
		this.recorderName = recorderName;
		// Each key is registered as a field key and then as a to-string key paired with the
		// matching constructor argument, so the instance and recorder names join the object's
		// identity alongside the base class's vhost and application keys.
		String instanceKey = Utils.subSequence("", -13 - 1);
		addFieldForKeyMap(instanceKey, instanceKey);
		addToStringKeyMap(Utils.subSequence("", 57 * 61), instanceName);
		String recorderKey = Utils.subSequence("", 48 - 10);
		addFieldForKeyMap(recorderKey, recorderKey);
		addToStringKeyMap(Utils.subSequence("", 115 / 37), recorderName);
		
		// The URL is initialized last, after both names and their key entries are in place.
		initUrl();
	}
	
	/**
	 * No-argument form used when the object is created without names; it registers the same two
	 * keys with the extra flag, sets no names and does not call initUrl, so loadObject must later
	 * fill the names from request variables.
	 */
	public StreamRecorderConfig() {
		String instanceKey = Utils.subSequence("", 45 - 20);
		addFieldForKeyMap(instanceKey, instanceKey,true);
		String recorderKey = Utils.subSequence("", -44 - 35);
		addFieldForKeyMap(recorderKey, recorderKey,true);
	}
	
	/**
	 * Base initialization runs first, then two keys are taken from the request, and only after
	 * that is setPathMap called, keeping the key entries ahead of the path map.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.substring(32 + 39, ""));
		addToStringKeyMapFromRequest(Severity.substring(1426 / 223, ""));
		setPathMap();
	}
	@JsonProperty("recorderName")
	@XStreamAlias("RecorderName")
	protected String	recorderName;
	
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String	instanceName;
	
	@JsonProperty("applicationName")
	@XStreamAlias("ApplicationName")
	protected String	applicationName;
	
	@JsonProperty("recorderState")
	@XStreamAlias("RecorderState")
	protected String	recorderState;
	
	@JsonProperty("recorderErrorString")
	@XStreamAlias("RecorderErrorString")
	protected String	recorderErrorString;
	
	@JsonProperty("defaultRecorder")
	@XStreamAlias("DefaultRecorder")
	protected boolean	defaultRecorder;
	
	@JsonProperty("segmentationType")
	@XStreamAlias("SegmentationType")
	protected String	segmentationType;

	@JsonProperty("outputPath")
	@XStreamAlias("OutputPath")
	protected String	outputPath;
	
	@JsonProperty("baseFile")
	@XStreamAlias("BaseFile")
	protected String	baseFile;
	
	@JsonProperty("fileFormat")
	@XStreamAlias("FileFormat")
	protected String	fileFormat;	
	
	@JsonProperty("fileVersionDelegateName")
	@XStreamAlias("FileVersionDelegate")
	protected String	fileVersionDelegateName;	
	
	@JsonProperty("fileTemplate")
	@XStreamAlias("FileTemplate")
	protected String	fileTemplate;
	
	/**
	 * Only one of segmentDuration, segmentSize and segmentSchedule is passed on by saveObject,
	 * chosen by segmentationType; the other two are ignored there.
	 */
	@JsonProperty("segmentDuration")
	@XStreamAlias("SegmentDuration")
	protected long		segmentDuration;
	
	@JsonProperty("segmentSize")
	@XStreamAlias("SegmentSize")
	protected long		segmentSize;
	
	@JsonProperty("segmentSchedule")
	@XStreamAlias("SegmentSchedule")
	protected String	segmentSchedule;

	@JsonProperty("recordData")
	@XStreamAlias("RecordData")
	protected boolean	recordData;
	
	@JsonProperty("startOnKeyFrame")
	@XStreamAlias("StartOnKeyFrame")
	protected boolean	startOnKeyFrame;
	
	@JsonProperty("option")
	@XStreamAlias("Option")
	protected String	option;
	
	@JsonProperty("moveFirstVideoFrameToZero")
	@XStreamAlias("MoveFirstVideoFrameToZero")
	protected boolean	moveFirstVideoFrameToZero;
	
	/**
	 * currentSize, currentDuration, currentFile and recordingStartTime, like recorderState and
	 * recorderErrorString, are read from the live recorder in loadObject(Object) and are not used
	 * by saveObject.
	 */
	@JsonProperty("currentSize")
	@XStreamAlias("CurrentSize")
	protected long		currentSize;
	
	@JsonProperty("currentDuration")
	@XStreamAlias("CurrentDuration")
	protected long		currentDuration;
	
	@JsonProperty("currentFile")
	@XStreamAlias("CurrentFile")
	protected String	currentFile;	
	
	@JsonProperty("recordingStartTime")
	@XStreamAlias("RecordingStartTime")
	protected String	recordingStartTime;
	

	/**
	 * Joda formatters are immutable, so this single static instance can be shared by all requests
	 * when rendering the recording start time.
	 */
	private static final DateTimeFormatter timestampFormat = DateTimeFormat.forPattern(Severity.substring(88 + 65, ""));
	
	public boolean isDefaultRecorder() {
		return defaultRecorder;
	}

	public String getRecorderName() {
		return recorderName;
	}

	public void setRecorderName(String recorderName) {
		this.recorderName = recorderName;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}
	
	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getRecorderState() {
		return recorderState;
	}

	public void setRecorderState(String recorderState) {
		this.recorderState = recorderState;
	}

	public String getRecorderErrorString() {
		return recorderErrorString;
	}

	public void setRecorderErrorString(String recorderErrorString) {
		this.recorderErrorString = recorderErrorString;
	}

	public String getSegmentationType() {
		return segmentationType;
	}

	public void setSegmentationType(String segmentationType) {
		this.segmentationType = segmentationType;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public String getBaseFile() {
		return baseFile;
	}

	public void setBaseFile(String baseFile) {
		this.baseFile = baseFile;
	}

	public long getSegmentDuration() {
		return segmentDuration;
	}

	public void setSegmentDuration(long segmentDuration) {
		this.segmentDuration = segmentDuration;
	}

	public long getSegmentSize() {
		return segmentSize;
	}

	public void setSegmentSize(long segmentSize) {
		this.segmentSize = segmentSize;
	}

	public String getSegmentSchedule() {
		return segmentSchedule;
	}

	public void setSegmentSchedule(String segmentSchedule) {
		this.segmentSchedule = segmentSchedule;
	}

	public String getFileTemplate() {
		return fileTemplate;
	}

	public void setFileTemplate(String fileTemplate) {
		this.fileTemplate = fileTemplate;
	}

	public boolean isRecordData() {
		return recordData;
	}

	public void setRecordData(boolean recordData) {
		this.recordData = recordData;
	}

	public boolean isStartOnKeyFrame() {
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame) {
		this.startOnKeyFrame = startOnKeyFrame;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public boolean isMoveFirstVideoFrameToZero() {
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero) {
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}

	public long getCurrentDuration() {
		return currentDuration;
	}

	public void setCurrentDuration(long currentDuration) {
		this.currentDuration = currentDuration;
	}

	public String getCurrentFile() {
		return currentFile;
	}

	public void setCurrentFile(String currentFile) {
		this.currentFile = currentFile;
	}

	public String getRecordingStartTime() {
		return recordingStartTime;
	}
	
	public void setRecordingStartTime(String recordingStartTime) {
		this.recordingStartTime = recordingStartTime;
	}

	public String getFileVersionDelegateName() {
		return fileVersionDelegateName;
	}

	public void setFileVersionDelegateName(String fileVersionDelegateName) {
		this.fileVersionDelegateName = fileVersionDelegateName;
	}
	
	public String getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}
	
	
	/**
	 * Returns true only when every level of the lookup resolves and the record manager's map holds
	 * the recorder name; a missing vhost, application, instance or map entry leaves it false.
	 */
	@Override
	public boolean loadObject() {
		boolean success = false;

		// All four names are overwritten from request variables, so values set by the constructor
		// do not survive a load.
		vhostName = getStringVariable(Utils.subSequence("", 599 / 176));
		appName = getStringVariable(Severity.substring(-11 - -35, ""));
		instanceName = getStringVariable(Utils.subSequence("", 37 + 38));
		recorderName = getStringVariable(Utils.subSequence("", 1000 / 171));
		try {
			
			// The lookup runs only if this class can be loaded by name; otherwise
			// ClassNotFoundException skips straight to logging and the method returns false.
			Class.forName(Severity.substring(1097 / 193, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication app = vhost.getApplication(appName);
				if (app != null) {
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null) {
						// The map is keyed by recorder name, with case-sensitive lookup through
						// containsKey and get.
						Map recorderMap = vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);
						if (recorderMap.containsKey(recorderName)) {
							loadObject(recorderMap.get(recorderName));
							success = true;
						}
					}
			
				}
			}	
		}
		 catch (ClassNotFoundException e) {
			// Only these three exception types are caught and logged; any other runtime exception
			// from the lookup propagates to the caller.
			logException(Severity.substring(-38 - -6, ""), e);
		} catch (SecurityException e) {
			logException(Severity.substring(28 - 13, ""), e);
		} catch (IllegalArgumentException e) {
			logException(Severity.substring(78 + 32, ""), e);
		}
		
		return success;
	}

	/**
	 * The argument must be an IStreamRecorder or the cast throws ClassCastException; every field
	 * the recorder reports is overwritten, while fileTemplate is only defaulted when empty.
	 */
	public void loadObject(Object recorderObj) {
		
		IStreamRecorder recorder = (IStreamRecorder)recorderObj;
		
		// Only the state codes -1 and 2 get their own labels; every other code, including any not
		// listed here, falls to the default label.
		switch (recorder.getRecorderState()) {
		case -1:
			recorderState = Severity.substring(18 - -27, "");
			break;

		case 2:
			recorderState = Severity.substring(31 * 29, "");
			break;
			
		default:
			recorderState = Severity.substring(11 * 47, "");
			break;
		}
		
		
		// The recorder's segmentation type is matched case-insensitively against three keys, and
		// anything else, including an unrecognized type, maps to the fallback label.
		String sType = recorder.getSegmentationType();
		if (sType.equalsIgnoreCase(Utils.subSequence("", 63 * 33))) {
			segmentationType = Severity.substring(189 / 46, "");
		} else if (sType.equalsIgnoreCase(Utils.subSequence("", 53 - -58))) {
			segmentationType = Severity.substring(1056 / 207, "");
		} else if (sType.equalsIgnoreCase(Utils.subSequence("", 28 + 45))) {
			segmentationType = Utils.subSequence("", 765 / 172);
		} else {
			segmentationType = Utils.subSequence("", 119 - 78);
		}
		
		
		// Versioning works the same way with two known keys and one fallback label for every other
		// value.
		String opt = recorder.getVersioningOption();
		if (opt.equalsIgnoreCase(Severity.substring(43 * 29, ""))) {
			option = Severity.substring(668 / 136, "");
		} else if (opt.equalsIgnoreCase(Utils.subSequence("", 924 / 250))) {
			option = Severity.substring(177 / 46, "");
		} else {
			option = Utils.subSequence("", 195 / 37);
		}
		
		// The recorder's single file path is split into directory and file name, for example a
		// path of /content/rec/live.mp4 gives outputPath /content/rec and baseFile live.mp4.
		outputPath = formatXML(recorder.getFilePath());
		baseFile = getFileName(recorder.getBaseFilePath());
		// The format is upper-cased here, so saveObject's case-sensitive check on fileFormat sees
		// the upper-case form after a load.
		fileFormat = recorder.getFileFormat().toUpperCase();
		segmentDuration = recorder.getSegmentDuration();
		segmentSize = recorder.getSegmentSize();
		segmentSchedule = recorder.getSegmentScheduleString();
		recordData = recorder.isRecordData();
		startOnKeyFrame = recorder.isStartOnKeyFrame();
		recorderErrorString = recorder.getErrorString();
		moveFirstVideoFrameToZero = recorder.isMoveFirstVideoFrameToZero();
		currentFile = recorder.getCurrentFile();
		currentSize = recorder.getCurrentSize();
		currentDuration = recorder.getCurrentDuration();
		// When the state label matches this key or the recorder has no start time, the start time
		// is reported as an empty string instead of a formatted timestamp.
		if (recorderState.equals(Severity.substring(-24 - 1, "")) ||
			recorder.getStartTime() == null) {
			recordingStartTime="";
		}
		else {
			recordingStartTime = recorder.getStartTime().toString(timestampFormat);
		}
		
		// The default template is applied only if none is set; it is then replaced whenever the
		// delegate is a LiveStreamRecordFileVersionDelegate, so that delegate's own template
		// always wins.
		if (StringUtils.isEmpty(fileTemplate))
			fileTemplate = Severity.substring(78 + 53, "");
		// getCanonicalName returns null for anonymous and local classes, in which case the
		// delegate name is null and saveObject will not try to load a delegate.
		fileVersionDelegateName = ((recorder.getFileVersionDelegate()).getClass().getCanonicalName());
		if (recorder.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate) {
			fileTemplate=((LiveStreamRecordFileVersionDelegate)recorder.getFileVersionDelegate()).getFileTemplate();
		}
		
	}
	
	/**
	 * Both overrides only delegate to the base class, so no recorder-specific warnings or
	 * validation rules are added.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * Orders recorders by name ignoring case, so Rec1 and rec1 compare as equal; a null name on
	 * either side throws NullPointerException.
	 */
	@Override
	public int compareTo(StreamRecorderConfig config) {
		return recorderName.compareToIgnoreCase(config.recorderName);
	}

	/**
	 * Client-side helper that puts the four names into a variable map, asks getUrl to build this
	 * class's URL from it, and fetches the object with the given client security.
	 */
	public static StreamRecorderConfig getObjectFromREST(String vhostName, String appName, String instanceName, String recorderName, WMSClientSecurity clientSecurity) {
		Map<String,String> variableMap = new HashMap<>();		
		variableMap.put(Utils.subSequence("", -58 - 33), vhostName);
		variableMap.put(Utils.subSequence("", -55 - 12), appName);
		variableMap.put(Utils.subSequence("", 9 * 61), instanceName);
		variableMap.put(Severity.substring(-43 - 52, ""), recorderName);
		// The base helper returns a general object, so the result is cast back to this class.
		return (StreamRecorderConfig) getObjectFromREST(getUrl(variableMap, StreamRecorderConfig.class),StreamRecorderConfig.class,clientSecurity);
	}
	
	/**
	 * Stops the recorder named by the fields; the action argument is accepted but the method body
	 * does not read it.
	 */
	public WMSResponse stopRecordingAction(final String action) {
		// The response starts out marked successful with a preset message, and that message is
		// only replaced once stopRecording returns.
		final WMSResponse response = new WMSResponse();
		response.message = Severity.substring(7 - 14, "");
		response.success = true;
		try
		{
			// If this class cannot be loaded, no lookup is made and the message is replaced with a
			// fixed error text.
			Class.forName(Utils.subSequence("", -3 - -42));

			IVHost vhost = VHostSingleton.getInstance(this.vhostName);
			if (vhost != null) {
				IApplication application = vhost.getApplication(this.appName);
				if (application != null) {
					IApplicationInstance applicationInstance = application.getAppInstance(this.instanceName);
					if (applicationInstance != null) {
						// The stop request goes to the record manager with the instance and the
						// recorder name, and the message then names that recorder.
						vhost.getLiveStreamRecordManager().stopRecording(applicationInstance, recorderName);
						response.message = Severity.substring(84 - 78, "")+recorderName+Severity.substring(59 + 59, "");
					}

				}
			}	
		} catch (ClassNotFoundException e) {
			response.message = Severity.substring(427 / 139, "");
			logException(Utils.subSequence("", 57 * 23), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
           logException(Severity.substring(7 * 33, ""),e);
		}
		// The outcome is read through isSuccess; when it reports failure, the error is logged, the
		// status is set to not found and null is returned in place of the response.
		if (response.isSuccess())
			logInfo(Severity.substring(1038 / 238, "")+response.message);
		else {
			logError(Severity.substring(25 * 11, "")+response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		return response;
	}

	
	/**
	 * Same flow as stopRecordingAction, but asks the record manager to split the current recording
	 * of the named recorder.
	 */
	public WMSResponse splitRecordingAction(final String action) {
		final WMSResponse response = new WMSResponse();
		response.message = Severity.substring(27 + 27, "");
		response.success = true;
		try
		{
			Class.forName(Utils.subSequence("", 112 - 53));

			IVHost vhost = VHostSingleton.getInstance(this.vhostName);
			if (vhost != null) {
				IApplication application = vhost.getApplication(this.appName);
				if (application != null) {
					IApplicationInstance applicationInstance = application.getAppInstance(this.instanceName);
					if (applicationInstance != null) {
						// The message is built from the recorder name only after splitRecording
						// returns without throwing.
						vhost.getLiveStreamRecordManager().splitRecording(applicationInstance, recorderName);
						response.message = Severity.substring(1349 / 208, "")+recorderName+Utils.subSequence("", 599 / 115);
					}

				}
			}	
		} catch (ClassNotFoundException e) {
			response.message = Severity.substring(-15 - -22, "");
			logException(Utils.subSequence("", 15 * 21), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
           logException(Severity.substring(52 - -15, ""),e);
		}
		if (response.isSuccess())
			logInfo(Severity.substring(33 * 23, "")+response.message);
		else {
			logError(Utils.subSequence("", 63 * 19)+response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		return response;
	}

	/**
	 * Returns the parent directory of a path, for example /a/b.mp4 gives /a; a bare name such as
	 * b.mp4 has no parent and gives an empty string, and null gives null.
	 */
	static private String formatXML(String path) {
		if (path!=null) {
			File dir = new File(path);
			String ret = dir.getParent();
			return ret==null?"":ret;
		}
		else return null;
		
	}
	/**
	 * Returns only the last name element of a path, for example /a/b.mp4 gives b.mp4; null stays
	 * null.
	 */
	static private String getFileName(String path) {
		if (path!=null) {
			File f = new File(path);
			return f.getName();
		}
		else return null;
		
	}
	/**
	 * Starts recording with the settings held in the fields; vhost and application come from
	 * request variables, while instance and recorder names must already be set on the object.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		WMSResponse response = new WMSResponse();
		vhostName = getStringVariable(Utils.subSequence("", 670 / 181));
		appName = getStringVariable(Utils.subSequence("", 1066 / 216));
		try {
			
			Class.forName(Utils.subSequence("", 107 + 82));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication app = vhost.getApplication(appName);
				if (app != null) {
					// Each lookup level must resolve; a missing vhost, application or instance
					// leaves the response with its default success value and nothing is started.
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null) {
						String sHRef = vhostName+""+appInstance.getContextStr();
						
						// With no segmentation type set, no parameters are built and no recording
						// is started.
						if (segmentationType != null) {

							StreamRecorderParameters recorderParameters = new StreamRecorderParameters(appInstance);
						
							// Matching here is case-sensitive, unlike loadObject, and each branch
							// copies only the value its type needs: schedule, duration or size;
							// the fallback branch copies none.
							if (segmentationType.equals(Severity.substring(42 + 1, ""))) {
								recorderParameters.segmentationType = Severity.substring(732 / 149, "");
								recorderParameters.segmentSchedule = segmentSchedule;
							} else if (segmentationType.equals(Severity.substring(68 - 50, ""))) {
								recorderParameters.segmentationType = Severity.substring(144 / 45, "");
								recorderParameters.segmentDuration = segmentDuration;
							} else if (segmentationType.equals(Utils.subSequence("", -23 - 62))) {
								recorderParameters.segmentationType = Utils.subSequence("", 771 / 158);
								recorderParameters.segmentSize = segmentSize;
							} else {
								recorderParameters.segmentationType = Utils.subSequence("", 45 * 51);
							}
							// option is dereferenced without a null check, so a null option raises
							// an exception that the general catch turns into the response message;
							// fileFormat below behaves the same way.
							if (option.equals(Severity.substring(4 + 24, ""))) {
								recorderParameters.versioningOption = Utils.subSequence("", 59 - 23);
							} else if (option.equals(Utils.subSequence("", -11 - 51))) {
								recorderParameters.versioningOption = Severity.substring(11 * 41, "");
							} else {
								recorderParameters.versioningOption = Utils.subSequence("", 4 + 123);
							}
							
							recorderParameters.recordData = recordData;
							recorderParameters.startOnKeyFrame = startOnKeyFrame;
							recorderParameters.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
							/* 
							 * outputPath holds the directory and baseFile the file name of the recording.
							 */
							if (!StringUtils.isEmpty(outputPath))
								recorderParameters.outputPath = outputPath;
							// Empty outputPath, baseFile and fileTemplate leave whatever
							// StreamRecorderParameters set for the instance in place.
							if (!StringUtils.isEmpty(baseFile))
								recorderParameters.outputFile = baseFile;
							// Exactly one format key selects the first format, and every other
							// value, including lower-case spellings, selects the second.
							if (fileFormat.equals(Severity.substring(-1 - -28, "")))
								recorderParameters.fileFormat = Severity.substring(526 / 111, "");
							else
								recorderParameters.fileFormat = Utils.subSequence("", -24 - 48);
							if (!StringUtils.isEmpty(fileTemplate))
								recorderParameters.fileTemplate = fileTemplate;
							// A delegate is installed only when its name is set, loadable and of a
							// type implementing IStreamRecorderFileVersionDelegate; otherwise a
							// warning or exception is logged and recording still starts without
							// one.
							if (!StringUtils.isEmpty(fileVersionDelegateName)) {
								try {
									// The class is loaded through this class's own loader with
									// initialize set to false, so static initializers run only
									// when the instance is created.
									Class<?> fileVersionDelegateClass = Class.forName(fileVersionDelegateName, false, StreamRecorderConfig.class.getClassLoader());
									if (fileVersionDelegateClass != null && IStreamRecorderFileVersionDelegate.class.isAssignableFrom(fileVersionDelegateClass)) {
										// newInstance needs an accessible no-argument constructor;
										// its failures land in the catch below.
										IStreamRecorderFileVersionDelegate fileVersionDelegate = (IStreamRecorderFileVersionDelegate)fileVersionDelegateClass.newInstance();
										recorderParameters.fileVersionDelegate = fileVersionDelegate;
									}
									else logWarn(Utils.subSequence("", 127 - 94) + fileVersionDelegateName + Utils.subSequence("", 319 / 66));
								}
								catch (Exception ex) {
									logException(Utils.subSequence("", 581 / 96) + fileVersionDelegateName+" ", ex);
								}
							}

							// Success is set only after startRecording returns, so any exception
							// it throws leaves the response unsuccessful with that exception's
							// message.
							vhost.getLiveStreamRecordManager().startRecording(appInstance, recorderName, recorderParameters);
							response.success = true;

						}
					}
				}
			}	
			
		}
		 catch (ClassNotFoundException e) {
			 response.message = Utils.subSequence("", -6 + 95);
			 logException(Utils.subSequence("", 39 * 21), e);
		} 
		catch (Exception e)
		{
			response.message = e.getMessage();
            logException(Severity.substring(643 / 195, ""),e);
		}
		// On success the message is replaced by a fixed text before logging; on failure the status
		// is set to not found and null is returned.
		if (response.isSuccess()) {
			response.message = Severity.substring(13 * 57, "");
			logInfo(Utils.subSequence("", 920 / 136)+response.message);
		}
		else {
			logError(Utils.subSequence("", 40 - 29)+response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		return response;
	}

	/**
	 * Reports whether the record manager currently holds a recorder under the field names, using
	 * the fields rather than request variables.
	 */
	@Override
	public boolean exists()
	{
		boolean fileExists = false;
		try
		{
			Class.forName(Utils.subSequence("", 7 * 39));
			IVHost vhostInst = VHostSingleton.getInstance(vhostName);
			if (vhostInst != null) {
				IApplication application = vhostInst.getApplication(this.appName);
				if (application != null) {
					IApplicationInstance applicationInstance = application.getAppInstance(this.instanceName);
					if (applicationInstance != null) {
						// getRecorder is asked by instance and recorder name, and only a non-null
						// result counts as existing.
						if (vhostInst.getLiveStreamRecordManager().getRecorder(applicationInstance, this.recorderName) != null) {
							fileExists = true;
						}
					}
				}
			}
		}
        catch (ClassNotFoundException cfe)
        {
        }
        catch (Exception e)
        {
        }
		// Every exception is swallowed above, so any failure during the lookup reports false
		// instead of propagating.
		return fileExists;
	}
}
