/*
 * Describes the live encoder settings of an incoming stream for a GET-only REST resource, written
 * as an encoder_profile element with an output block and a source attribute. loadObject builds the
 * output from request data. It reads appName and vhostName from request variables, then takes a
 * user name, server address and port from the query parameters. It looks up that user's publisher
 * for a password and formats a URL from the address, port and appName. getObjectFromREST fetches
 * an instance from a server, and Output, RTMP and VideoSettings are the nested value types of the
 * body.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("encoder_profile")
@WMSDescription(text = "IncomingStreams LiveEncoder", get = "Retrieves the LiveEncoder configuration for the specified IncomingStream")
@WMSConfig(xmlFilename = "", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/encoder/live", restVerbs = "GET")

public class LiveEncoderConfig extends EncoderConfig
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(LiveEncoderConfig.class);

	@JsonProperty("output")
	@XStreamAlias("output")
	private Output output;
	/**
	 * Final, so each constructor must assign it; it is serialized as an XML attribute. getSource
	 * does not read this field.
	 */
	@JsonProperty("source")
	@XStreamAlias("source")
	@XStreamAsAttribute
	private final String source;
	
	/**
	 * The names stay null here; source is still assigned because a final field must be set in
	 * every constructor.
	 */
	public LiveEncoderConfig()
	{
		super();
		source = Utils.subSequence("", 7 * 59);
	}

	public LiveEncoderConfig(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName, instanceName, streamName);
		source = Severity.substring(19 - -55, "");
	}

	/**
	 * Server, vhost and app names fill the base URL through getUrl. The instance, stream and
	 * encoder names then go, in that order, into a suffix appended by String.format. The inherited
	 * static getObjectFromREST performs the fetch.
	 */
	public static LiveEncoderConfig getObjectFromREST(String serverName, String vhostName, String appName, String instanceName, String streamName, String encoderName, WMSClientSecurity security)
	{
		Map<String, String> tmpKeyMap = new HashMap<String, String>();
		tmpKeyMap.put(Utils.subSequence("", 25 * 25), serverName);
		tmpKeyMap.put(Utils.subSequence("", 53 * 63), vhostName);
		tmpKeyMap.put(Severity.substring(21 + 69, ""), appName);
		// This fourth key gets an empty value rather than instanceName. The instance name reaches
		// the URL only through the format suffix below.
		tmpKeyMap.put(Severity.substring(29 * 5, ""), "");
		String url = getUrl(tmpKeyMap, LiveEncoderConfig.class);
		return (LiveEncoderConfig)EncoderConfig.getObjectFromREST(url + String.format(Severity.substring(23 * 47, ""), instanceName, streamName, encoderName), LiveEncoderConfig.class, security);
	}

	/**
	 * Lists the parent's fields first, then the fields declared directly on the runtime class.
	 * Class.getDeclaredFields returns no inherited fields but does include static ones such as
	 * logger.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields = super.getDeclaredFields();
		List<Field> fieldsList = new ArrayList<Field>();
		for (Field field : fields)
			fieldsList.add(field);
		for (Field field : (this.getClass().getDeclaredFields()))
			fieldsList.add(field);
		return fieldsList.toArray(new Field[0]);
	}

	/**
	 * Returns true once output has been replaced, and false after logging a warning if any lookup
	 * or the format call throws.
	 */
	@Override
	public boolean loadObject()
	{
		appName = getStringVariable(Severity.substring(27 * 33, ""));
		vhostName = getStringVariable(Severity.substring(5 * 25, ""));

		try
		{
			Map <String,String> variableMap = new HashMap<String,String>();
			Map <String,String> varmap = getQueryParamMap();
			String username = varmap.get(Severity.substring(-13 - -15, ""));
			String serverip = varmap.get(Severity.substring(7 * 5, ""));
			String serverport = varmap.get(Severity.substring(828 / 246, ""));
			// When no publisher matches the user name, the password stays an empty string rather
			// than null.
			String password = "";
			PublisherConfig pconfig = PublishersConfig.getPublisher(username);
			if (pconfig != null)
				password = pconfig.getPrivatePassword();
			// Only the address, port and appName feed the URL; streamName is stored separately in
			// the RTMP object.
			String url = String.format(Utils.subSequence("", 544 / 136), serverip, serverport, appName);

			// All lookups above finish before this assignment, so a failure leaves any earlier
			// output untouched. On success, a new Output with null videoSettings and no backupUrl
			// replaces it.
			output = new Output();
			output.rtmp = new RTMP();
			output.rtmp.streamName = streamName;
			output.rtmp.url = url;
			output.rtmp.username = username;
			output.rtmp.password = password;
		}
		catch (Exception ex)
		{
			logger.warn(Utils.subSequence("", -22 - -11), ex);
			return false;
		}
		return true;
	}

	public Output getOutput()
	{
		return output;
	}

	public void setOutput(Output output)
	{
		this.output = output;
	}
	
	/**
	 * Returns a computed string on each call, not the value held in the source field.
	 */
	public String getSource()
	{
		return Utils.subSequence("", -2 - -60);
	}
	
	/**
	 * Every field starts null. loadObject sets all of them except backupUrl.
	 */
	@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
	@XStreamAlias("rtmp")
	public static class RTMP
	{
		@JsonProperty("url")
		@XStreamAlias("url")
		private String url;

		@JsonProperty("backup_url")
		@XStreamAlias("backup_url")
		private String backupUrl;

		@JsonProperty("stream")
		@XStreamAlias("stream")
		private String streamName;

		@JsonProperty("username")
		@XStreamAlias("username")
		private String username;
		
		@JsonProperty("password")
		@XStreamAlias("password")
		private String password;
		
		public String getUrl()
		{
			return url;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}

		public String getBackupUrl()
		{
			return backupUrl;
		}

		public void setBackupUrl(String backupUrl)
		{
			this.backupUrl = backupUrl;
		}

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public String getUsername()
		{
			return username;
		}

		public void setUsername(String username)
		{
			this.username = username;
		}

		public String getPassword()
		{
			return password;
		}

		public void setPassword(String password)
		{
			this.password = password;
		}
	}


	/**
	 * Both parts start null; loadObject fills rtmp but never videoSettings.
	 */
	@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
	@XStreamAlias("output")
	public static class Output
	{
		@JsonProperty("rtmp")
		@XStreamAlias("rtmp")
		private RTMP rtmp;

		@JsonProperty("video")
		@XStreamAlias("video")
		private VideoSettings videoSettings;

		public RTMP getRtmp()
		{
			return rtmp;
		}

		public void setRtmp(RTMP rtmp)
		{
			this.rtmp = rtmp;
		}

		public VideoSettings getVideoSettings()
		{
			return videoSettings;
		}

		public void setVideoSettings(VideoSettings videoSettings)
		{
			this.videoSettings = videoSettings;
		}
	}

	/**
	 * Each field has a default, so a new instance serializes those values until a setter changes
	 * them.
	 */
	@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
	@XStreamAlias("video")
	public static class VideoSettings
	{
		@JsonProperty("framerate")
		@XStreamAlias("framerate")
		private double frameRate = 29.97;

		@JsonProperty("width")
		@XStreamAlias("width")
		private int width = 1080;

		@JsonProperty("height")
		@XStreamAlias("height")
		private int height = 720;

		@JsonProperty("bitrate")
		@XStreamAlias("bitrate")
		private int bitrate = 0;

		public double getFrameRate()
		{
			return frameRate;
		}

		public void setFrameRate(double frameRate)
		{
			this.frameRate = frameRate;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		public int getBitrate()
		{
			return bitrate;
		}

		public void setBitrate(int bitrate)
		{
			this.bitrate = bitrate;
		}
	}
}
