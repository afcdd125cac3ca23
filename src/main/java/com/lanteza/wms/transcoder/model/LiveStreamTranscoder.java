/*
 * Wraps a live stream in a transcoding pipeline: a TranscoderStream holds the template loaded for
 * the stream, and a TranscoderSession receives the stream's packets and metadata and does the
 * work. init must run first: it loads the template, applies property overrides, and then
 * initializes the session and stream. After that, handlePacket and handleOnMetadata feed the
 * session, and close or shutdown tear down the stream first and then the session. Registered
 * action listeners get a callback at each lifecycle step. Each callback works on a snapshot of the
 * listener set, and one listener's exception does not stop the others.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * Holds per-stream settings whose defaults are set at construction and may be replaced by
 * application properties in init. Also holds the set of listeners that the notify methods call.
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Does the packet-level work. init initializes it after the template is loaded, and every
	 * handle, reset, close and shutdown call is passed to it.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Filled by TranscoderStreamUtils.loadTemplate during init. It stays empty if no candidate
	 * template loads, and isTemplateLoaded reports that case as false.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();
	/**
	 * Buffer counts start at 2/2/1/2 and are replaced in init when the matching property is set.
	 * The setters can change them again afterwards.
	 */
	private int videoDecodingBuffers = 2;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Defaults to 5000 and can be overridden by a property in init. There is a getter for it but
	 * no setter.
	 */
	private long streamNameGroupDelayStartTimeout = 5000; 
	/**
	 * Packet sorting is on by default, with a buffer size of 750 and a flush interval of 75. All
	 * three can be overridden in init.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	private String templateName = null;
	private String templateDir = null;
	/**
	 * Guarded by synchronizing on the set itself. Because it is a HashSet, adding the same
	 * listener twice keeps one entry, and the order of callbacks is not defined.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	/**
	 * Default source frame rate of 29.97 and upper bound of 80. Both can be replaced by properties
	 * in init or through the setters.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80;
	/**
	 * Gates packet and metadata handling. While isValid() is false, handlePacket and
	 * handleOnMetadata drop their input silently.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	/**
	 * Set in init from the stream passed in, and replaceable through setStream.
	 */
	private IMediaStream stream = null;
	private boolean addTranscoderInfoToOnMetadata = true;
	private boolean extractSEIDataFromDecodedStream = true;
	/**
	 * Starts at 1. In this class it is only read and written through its getter and setter.
	 */
	private int transcoderType = 1;
	
    /**
     * Checks licensing before any instance exists. It builds a comparison string from server info
     * values, then requires two derived key strings to appear inside it. If either check fails, or
     * any step throws (for example a missing value that causes a cast or null error), the
     * constructor throws LicensingException, so no transcoder can be created.
     */
    public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
	        String serverGUIDStr = (String) MediaStreamBase.sinfo.get("");
			BigInteger serverGUIDBig = (BigInteger) MediaStreamBase.sinfo.get("");
			// Both values read from MediaStreamBase.sinfo go into this derived string. It is the
			// one that both key strings below are searched for.
			String serverGUID = RTMPRequestAdapter.fS(serverGUIDBig.toByteArray(),serverGUIDStr);
			
			String licensingKeyStr = "" + (String)MediaStreamBase.sinfo.get(Base64.getChars(18+26, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137));
			// indexOf < 0 means the key string is absent, which fails the check. The second check
			// works the same way with a different key.
			if (serverGUID.indexOf(licensingKeyStr) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
			String licensingKeyStrVer = "" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", -24-2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143));
			if (serverGUID.indexOf(licensingKeyStrVer) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			// Any exception from the lookups or conversions above becomes a LicensingException,
			// including the ones thrown on purpose inside the try. Callers therefore only ever see
			// that one failure type.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Same check as the overload, with warn set to true, so an unsupported host is always logged.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Reports whether the host platform can run the transcoder. It reads an architecture and an OS
	 * system property, and if the OS property is missing, falls back to a name based on the
	 * SystemUtils OS flags. The result is true only when both values are non-null, the OS equals
	 * one of two accepted values and the architecture equals one accepted value.
	 */
	public static boolean isTranscoderAvailable(boolean warn)
	{
		String hostArch = System.getProperty(Base64.getChars(1485/231, ""));
		String hostOS = System.getProperty(Base64.getChars(27*51, ""));
		
		// The OS fallback covers only the three OS flags checked here. On any other host, hostOS
		// stays null and the result is false.
		if (hostOS == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				hostOS = Base64.getChars(4+82, "");
			else if (SystemUtils.IS_OS_LINUX)
				hostOS = Base64.getChars(845/138, "");
			else if (SystemUtils.IS_OS_MAC_OSX)
				hostOS = Base64.getChars(55+81, "");
		}

		// Stays false unless every nested check below passes, so a null arch or null OS never
		// counts as available.
		boolean okTranscoderAvailable = false;
		if (hostArch != null)
		{
			if  (hostOS != null)
			{
				if (((hostOS.equals(JSON.endsWith("", 42-21))) || (hostOS.equals(Base64.getChars(-12-25, "")))))
				{
					if (hostArch.equals(JSON.endsWith("", 55*51)))
					{
						okTranscoderAvailable = true;
					}
				}
			}
		}

		// Logging is optional so that callers can probe quietly. The warning includes the OS and
		// architecture values that were found.
		if (warn)
		{
			if (!okTranscoderAvailable)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(Base64.getChars(35*31, "")+ hostOS+JSON.endsWith("", 14+119)+hostArch);
			}
		}
		
		return okTranscoderAvailable;
	}
	
	/**
	 * Sets up the transcoder for one stream. In order, it notifies init start, runs the base init,
	 * resolves the template directory, loads the first candidate template that succeeds, reads the
	 * property overrides, and then initializes the session and stream. Listeners see each phase in
	 * that order.
	 */
	@Override
	public void init(String streamName, IMediaStream stream, String extension, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderConfig)
	{
		// Listeners are notified before super.init runs, so during onInitStart the base state for
		// this stream is not yet set.
		notifyInitStart(streamName, extension, appInstance, transcoderConfig);
		super.init(streamName, stream, extension, appInstance, transcoderConfig);
		this.stream = stream;
		
		// The template name and directory come from the application context. The directory may
		// contain variables, which are expanded just below.
		LiveStreamTranscoderApplicationContext transcoderAppContext = appInstance.getTranscoderApplicationContext();
		templateName = transcoderAppContext.getTemplateName();
		templateDir = transcoderAppContext.getTemplateDir();
		IVHost vhost = appInstance.getVHost();
		
		// The variables available for expansion are the vhost name, the vhost home path, the
		// application name and the application instance name.
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put(JSON.endsWith("", 902/228), vhost.getName());
		attrs.put(Base64.getChars(122+7, ""), vhost.getHomePath());
		attrs.put(JSON.endsWith("", 709/140), appInstance.getApplication().getName());
		attrs.put(JSON.endsWith("", 1006/245), appInstance.getName());
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, attrs);
		
		// Listeners get this callback before any template lookup. Changes they make through
		// setTemplateName or setTemplateDir come too late, because both values were already copied
		// into local use above.
		notifyInitBeforeLoadTemplate();
		// The parts are tried in order and blank entries are skipped. The loop stops at the first
		// part whose template loads, so later parts act only as fallbacks.
		String[] templateNames = templateName.split("");
		for(int i=0;i<templateNames.length;i++)
		{
			String tmpTemplateName = templateNames[i].trim();
			if (tmpTemplateName.length() <= 0)
				continue;
			
			// A placeholder in the template name is replaced with the stream name, which allows
			// each stream to have its own template file.
			String absolutePath = tmpTemplateName.replace(Base64.getChars(75+33, ""), streamName);
			String fileUrl = null;
			
			if (fileUrl == null)
			{
				// Lookup order is: first a name containing this marker is used directly as the
				// URL; then a file under templateDir; then the config URL. Each later step runs
				// only if fileUrl is still null.
				if (absolutePath.indexOf(Base64.getChars(-11-(-51), "")) >= 0)
				{
					fileUrl = absolutePath;
				}
			}
				
			if (fileUrl == null)
			{
				// The template directory and the name are concatenated, and a file URL is produced
				// only if that file exists on disk.
				String templatePath = templateDir + "" + absolutePath;
				File templateFile = new File(templatePath);
				if (templateFile.exists())
				{
					fileUrl = URLUtils.pathToFileURL(templatePath);
				}
			}
		
			// fall back to a template served from the configured config URL
			if (fileUrl == null)
			{
				// Used only when no local file was found. If Bootstrap returns no config URL, this
				// step is skipped and the candidate is not loaded.
				String configURL = Bootstrap.getConfigURL();
				if (configURL != null)
				{
					String appName = appInstance.getApplication().getName();
					
					boolean streamFileExists = false;
					String fileName = absolutePath;
					// The query parameters carry the vhost, a fixed type value, the application
					// name and the file name. The server is asked first whether the template
					// exists, and a fetch URL is built only when it does.
					if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configURL,
							Base64.getChars(19*27, "")+URLUtils.encodeValue(vhost.getName())+
							Base64.getChars(862/126, "")+URLUtils.encodeValue(JSON.endsWith("", 118+107)) + 
							JSON.endsWith("", 35*49) + URLUtils.encodeValue(appName) +
							JSON.endsWith("", 43+120) + URLUtils.encodeValue(fileName))))
					{
						streamFileExists = true;
					}
	
					if (streamFileExists)
					{
						fileUrl = URLUtils.appendParamsToUrl(configURL,
								JSON.endsWith("", 1005/184)+URLUtils.encodeValue(vhost.getName())+
								JSON.endsWith("", 496/90)+URLUtils.encodeValue(JSON.endsWith("", 21+44)) + 
								Base64.getChars(11*55, "") + URLUtils.encodeValue(appName) +
								Base64.getChars(1+116, "") + URLUtils.encodeValue(fileName));
					}
				}
			}
			
			if (fileUrl != null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(
					Base64.getChars(40+121, "")+appInstance.getContextStr()+""+streamName+Base64.getChars(3*17, "")+fileUrl);
				// A failed load does not stop the loop; the next candidate is tried. If every
				// candidate fails, transcodingStream stays empty.
				if (TranscoderStreamUtils.loadTemplate(this, transcodingStream, fileUrl))
				{
					break;
				}
			}
		}
		
		// Called whether or not any template loaded. Listeners can check isTemplateLoaded to tell
		// the two cases apart.
		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		if (logger.isDebugEnabled())
			logger.debug(JSON.endsWith("", 17+82)+appInstance.getContextStr()+""+streamName+JSON.endsWith("", 108+76)+transcodingStream.toString());
		
		// Properties override the defaults, and an absent property keeps the current value. They
		// are read after the template load, so these values win over anything the field defaults
		// set.
		videoDecodingBuffers = super.properties.getPropertyInt(Base64.getChars(814/158, ""), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(JSON.endsWith("", -5-(-10)), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(Base64.getChars(869/208, ""), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(Base64.getChars(235/42, ""), audioEncodingBuffers);
		
		sortPackets = super.properties.getPropertyBoolean(JSON.endsWith("", 14+103), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(Base64.getChars(24+44, ""), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(Base64.getChars(53+34, ""), sortFlushInterval);

		// Parsed as a long. The current value, 5000 unless it was changed earlier, is used when
		// the property is absent.
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(Base64.getChars(47*39, ""), streamNameGroupDelayStartTimeout);
		
		sourceStreamFrameRate = super.properties.getPropertyDouble(JSON.endsWith("", 84+82), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(Base64.getChars(39*39, ""), sourceStreamMaxFrameRate);
		addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(Base64.getChars(-24-(-47), ""), addTranscoderInfoToOnMetadata);
		extractSEIDataFromDecodedStream = super.properties.getPropertyBoolean(JSON.endsWith("", 503/152), extractSEIDataFromDecodedStream);		
		
		// The session is initialized before the stream, and both only after all settings above are
		// final. The order matters because both receive this object and the loaded template.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		notifyInitStop();
	}
	
	/**
	 * Returns true once loadTemplate has put content into transcodingStream. It returns false when
	 * no candidate in init loaded.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcodingStream.isEmpty();
	}
	
	
	/**
	 * Builds a label from the vhost name, the application instance context string and the stream
	 * name, in that order. It needs init to have set the application instance.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName() + ""+ getAppInstance().getContextStr() + "" + getStreamName();
	}
	
	/**
	 * Chooses the audio decoder implementation for a codec. The template source's audio
	 * implementation is the default, and a property whose key embeds the codec's string name
	 * overrides it. If that property is not set, the template value is returned unchanged.
	 */
	public int getDecoderAudioImplementation(int codecId)
	{
		int impl = this.transcodingStream.getSource().getAudio().getImplementation();
		return super.properties.getPropertyInt(JSON.endsWith("", 55-(-27))+FLVUtils.audioCodecToString(codecId)+Base64.getChars(94+13, ""), impl);
	}

	/**
	 * Works the same way as the audio version, using the template source's video implementation
	 * and FLVUtils.videoCodecToString to build the per-codec property key.
	 */
	public int getDecoderVideoImplementation(int codecId)
	{
		int impl = this.transcodingStream.getSource().getVideo().getImplementation();
		return super.properties.getPropertyInt(JSON.endsWith("", -40-33)+FLVUtils.videoCodecToString(codecId)+Base64.getChars(12-(-37), ""), impl);
	}
	
	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}
	
	/**
	 * Passes each packet to the session only while the license holder is valid. Invalid periods
	 * drop packets without any error or log.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, packet);
	}
	
	/**
	 * Gated by the same license check as handlePacket, so metadata is dropped at the same times
	 * packets are.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long ts, boolean modify)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, packet, ts, modify);
	}

	/**
	 * Listeners hear about the reset before the session resets the stream.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase#close(com.lanteza.wms.stream.IMediaStream)
	 */
	@Override
	public void close(IMediaStream stream)
	{
		// The stream is closed before the session. Unlike shutdown, close sends no listener
		// notifications.
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase#shutdown(com.lanteza.wms.stream.IMediaStream)
	 */
	@Override
	public void shutdown(IMediaStream stream)
	{
		// The start and stop notifications bracket the teardown, so listeners see shutdown begin
		// before the stream and session are shut down, and end after both.
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}
	
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}
	
	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}
	
	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * Synchronized on the set, so adding a listener is safe while another thread takes a snapshot.
	 * A duplicate add has no effect.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized(actionListeners) 
		{
		    actionListeners.add(listener);
		}
	}
	
	/**
	 * Returns true only if the listener was present. A removal made during a notification takes
	 * effect from the next snapshot, so the notification already in progress may still call that
	 * listener.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		boolean status = false;
		synchronized(actionListeners) 
		{
			status = actionListeners.remove(listener);
		}
		
		return status;
	}
	
	/**
	 * Copies the listeners under the lock so callbacks run without the lock held. That lets a
	 * listener add or remove listeners without deadlock or concurrent-modification errors. It
	 * returns null instead of an empty list when none are registered, which is why every notify
	 * method checks for null.
	 */
	private final List<ILiveStreamTranscoderActionNotify> snapshotActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = null;
		synchronized(actionListeners)
		{
			// Checking the size first avoids creating a list on the common path where nobody is
			// listening.
			int numActionListeners = actionListeners.size();
			if (numActionListeners > 0)
			{
				actionListenerList = new ArrayList<ILiveStreamTranscoderActionNotify>();
				actionListenerList.addAll(actionListeners);
			}
		}

		return actionListenerList;
	}
	
	/**
	 * Passes the init arguments to each listener before any setup. Every notify method below
	 * follows the same pattern: take a snapshot, call each listener in turn, and log and continue
	 * on an exception.
	 */
	public void notifyInitStart(String streamName, String extension, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderConfig)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				// The per-listener try ensures that one listener throwing does not stop the rest
				// from being notified, or abort init.
				try
				{
					actionListener.onInitStart(this, streamName, extension, appInstance, transcoderConfig);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(4-(-64), ""),e);
				}
			}
		}		
	}
	
	/**
	 * Sent last in init, after the session and stream have been initialized.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
	
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 13*33),e);
				}
			}
		}
	}
	
	/**
	 * Sent before the stream and session are shut down, so listeners can still see live state.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(40+46, ""),e);
				}
			}
		}		
	}
	
	/**
	 * Sent after both the stream and session have shut down.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 27-29),e);
				}				
			}
		}
	}
	
	/**
	 * Sent from resetStream before the session reset takes place.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(17-41, ""),e);
				}				
			}
		}
	}
	
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 35*35),e);
				}				
			}
		}		
	}

	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 286/90),e);
				}				
			}
		}	
	}

	/**
	 * Passes the computed video bitrate to listeners. The value is passed unchanged, and nothing
	 * in this method reads back or stores a result.
	 */
	public void notifyCalculateSourceVideoBitrate(long videoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onCalculateSourceVideoBitrate(this, videoBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(21-(-62), ""),e);
				}				
			}
		}
	}

	/**
	 * The audio counterpart of the bitrate notification, with the same behavior: the value is
	 * forwarded as given.
	 */
	public void notifyCalculateSourceAudioBitrate(long audioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onCalculateSourceAudioBitrate(this, audioBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(905/185, ""),e);
				}				
			}
		}
	}

	/**
	 * The create, init, setup and codec-info notifications that follow pass the session object in
	 * question to each listener. They run only when other code calls them, since nothing in this
	 * class calls them.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination sessionDestination)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onSessionDestinationCreate(this, sessionDestination);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(5-(-3), ""),e);
				}				
			}
		}
	}

	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onSessionVideoEncodeCreate(this, sessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -5-(-14)),e);
				}				
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onSessionAudioEncodeCreate(this, sessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 96-7),e);
				}				
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onSessionDataEncodeCreate(this, sessionDataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 75+114),e);
				}				
			}
		}
	}

	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onSessionVideoEncodeInit(this, sessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 766/200),e);
				}				
			}
		}	
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onSessionAudioEncodeInit(this, sessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 23*59),e);
				}				
			}
		}	
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onSessionDataEncodeInit(this, sessionDataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(31-(-1), ""),e);
				}				
			}
		}	
	}

	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onSessionVideoEncodeSetup(this, sessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 108+30),e);
				}				
			}
		}		
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onSessionAudioEncodeSetup(this, sessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(9*5, ""),e);
				}				
			}
		}	
	}

	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onSessionVideoEncodeCodecInfo(this, sessionVideoEncode, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(-3-(-10), ""),e);
				}				
			}
		}		
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onSessionAudioEncodeCodecInfo(this, sessionAudioEncode, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(1013/236, ""),e);
				}				
			}
		}
	}

	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onSessionVideoDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(-33-(-28), ""),e);
				}				
			}
		}	
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onSessionAudioDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(937/237, ""),e);
				}				
			}
		}	
	}
	
	/**
	 * Group register and unregister events are passed on in the order the caller sends them. This
	 * class does not track groups itself.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 1143/188),e);
				}				
			}
		}	
	}
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = snapshotActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : actionListenerList)
			{
				try
				{
					actionListener.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 365/59),e);
				}				
			}
		}
	}

	/**
	 * @return the streamNameGroupDelayStartTimeout
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		// Returns the delay read in init, or 5000 if no property was set.
		return streamNameGroupDelayStartTimeout;
	}
	
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}
	
	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	/**
	 * Leaves the decision to the session, which judges activity against the given duration.
	 */
	public boolean isTranscoderActive(long duration)
	{
		return transcodingSession.isSessionActive(duration);
	}

	public IMediaStream getStream() {
		return stream;
	}

	public void setStream(IMediaStream stream) {
		this.stream = stream;
	}
	
	public boolean isAddTranscoderInfoToOnMetadata() {
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(
			boolean addTranscoderInfoToOnMetadata) {
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}
	
	public int getTranscoderType() {
		return transcoderType;
	}

	public void setTranscoderType(int transcoderType) {
		this.transcoderType = transcoderType;
	}

	public boolean isExtractSEIDataFromDecodedStream() {
		return extractSEIDataFromDecodedStream;
	}

	public void setExtractSEIDataFromDecodedStream(
			boolean extractSEIDataFromDecodedStream) {
		this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
	}

	/**
	 * Returns whatever publisher list the session exposes. Whether it is a copy depends on
	 * TranscoderSession.
	 */
	public List<Publisher> getPublishers()
	{
		return transcodingSession.getPublishers();
	}	
}
