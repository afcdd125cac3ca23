/*
 * Represents one push-publish source stream entry of a vHost as a REST resource, kept as one data
 * line of a per-vHost text map file. formatXML finds the line whose position among counted data
 * lines equals index, takes its first part as sourceStreamName and parses its second part as
 * lenient JSON into extraOptions. loadObjectFromFile then moves each @WMSJSONVariable entry out of
 * that map into its field by reflection. saveObjectToFile reverses this by merging field values
 * into the stored options and rewriting the whole file, while deleteObject rewrites the file
 * without the entry. Ordering and equality depend on index alone.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.restlet.resource.ResourceException;

/**
 * REST configuration of a single stream that this vHost push-publishes to a remote media server,
 * stored as one line of PushPublishMap.txt.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("PushPublishStream")
@WMSDescription(text = "VHost PushPublish Stream", get = "Retrieves the specified PushPublish Stream configuration", put = "Updates the specified PushPublish Stream configuration", post = "Adds the specified PushPublish Stream configuration", delete = "Deletes the specified PushPublish Stream configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish/sourcestreams/{index}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "PushPublishMap.txt")
public class PushPublishStreamConfig extends ConfigBase implements Comparable<PushPublishStreamConfig>
{

	/**
	 * Not written by XStream; set by the constructor and overwritten from a request variable in
	 * getBaseDir and saveObjectToFile.
	 */
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Zero-based position of the entry among the counted data lines of the map file, so it changes
	 * when an earlier line is deleted.
	 */
	@JsonProperty("index")
	@XStreamAlias("Index")
	protected int index;

	@JsonProperty("sourceStreamName")
	@XStreamAlias("SourceStreamName")
	protected String sourceStreamName;

	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSJSONVariable(name = "profile")
	protected String profile;

	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSJSONVariable(name = "streamName")
	protected String streamName;

	@JsonProperty("host")
	@XStreamAlias("Host")
	@WMSJSONVariable(name = "host")
	protected String host;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSJSONVariable(name = "port")
	protected String port;

	@JsonProperty("application")
	@XStreamAlias("Application")
	@WMSJSONVariable(name = "application")
	protected String applicationName;

	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	@WMSJSONVariable(name = "applicationInstance")
	protected String applicationInstance;

	@JsonProperty("userName")
	@XStreamAlias("UserName")
	@WMSJSONVariable(name = "userName")
	protected String userName;

	@JsonProperty("password")
	@XStreamAlias("Password")
	@WMSJSONVariable(name = "password")
	protected String password;

	@JsonProperty("akamai.network")
	@XStreamAlias("Akamai.Network")
	@WMSJSONVariable(name = "akamai.network")
	protected String akamai_network;

	@JsonProperty("akamai.streamId")
	@XStreamAlias("Akamai.StreamId")
	@WMSJSONVariable(name = "akamai.streamId")
	protected String akamai_streamId;

	/**
	 * Fields with hasDefault are written only when they differ from the annotated default, so
	 * false here is never stored.
	 */
	@JsonProperty("akamai.sendToBackupServer")
	@XStreamAlias("Akamai.SendToBackupServer")
	@WMSJSONVariable(name = "akamai.sendToBackupServer", hasDefault = true, defaultBoolean = false)
	protected boolean akamai_sendToBackupServer = false;

	/**
	 * Default is true, so only a false value is written to the options.
	 */
	@JsonProperty("akamai.HDNetwork")
	@XStreamAlias("Akamai.HDNetwork")
	@WMSJSONVariable(name = "akamai.HDNetwork", hasDefault = true, defaultBoolean = true)
	protected boolean akamai_HDNetwork = true;

	@JsonProperty("akamai.hostId")
	@XStreamAlias("Akamai.hostId")
	@WMSJSONVariable(name = "akamai.hostId")
	protected String akamai_hostId;	

	@JsonProperty("akamai.eventName")
	@XStreamAlias("Akamai.eventName")
	@WMSJSONVariable(name = "akamai.eventName")
	protected String akamai_eventName;

	@JsonProperty("adaptiveGroups")
	@XStreamAlias("AdaptiveGroups")
	@WMSJSONVariable(name = "adaptiveGroups")
	protected String adaptiveGroups;

	@JsonProperty("cupertino.renditions")
	@XStreamAlias("Cupertino.renditions")
	@WMSJSONVariable(name = "cupertino.renditions")
	protected String cupertino_renditions;

	@JsonProperty("sendStreamCloseCommands")
	@XStreamAlias("SendStreamCloseCommands")
	@WMSJSONVariable(name = "sendStreamCloseCommands", hasDefault = true, defaultBoolean = false)
	protected boolean sendStreamCloseCommands = false;

	@JsonProperty("sendOriginalTimecodes")
	@XStreamAlias("SendOriginalTimecodes")
	@WMSJSONVariable(name = "sendOriginalTimecodes", hasDefault = true, defaultBoolean = false)
	protected boolean sendOriginalTimecodes = false;		

	@JsonProperty("originalTimecodeThreshold")
	@XStreamAlias("OriginalTimecodeThreshold")
	@WMSJSONVariable(name = "originalTimecodeThreshold")
	protected String originalTimecodeThreshold;

	@JsonProperty("videoPort")
	@XStreamAlias("VideoPort")
	@WMSJSONVariable(name = "videoPort")
	protected String videoPort;

	@JsonProperty("audioPort")
	@XStreamAlias("AudioPort")
	@WMSJSONVariable(name = "audioPort")
	protected String audioPort;

	@JsonProperty("streamWaitTimeout")
	@XStreamAlias("StreamWaitTimeout")
	@WMSJSONVariable(name = "streamWaitTimeout")
	protected String streamWaitTimeout;

	@JsonProperty("rtpWrap")
	@XStreamAlias("RTPWrap")
	@WMSJSONVariable(name = "rtpWrap")
	protected String rtpWrap;

	/**
	 * Written only when it differs from 63: a value of 30 is stored as "30", while 63 is left out.
	 */
	@JsonProperty("timeToLive")
	@XStreamAlias("TimeToLive")
	@WMSJSONVariable(name = "timeToLive", hasDefault = true, defaultInt = 63)
	protected int timeToLive = 63;

	/**
	 * The options map parsed from the line; after loading it holds only keys that matched no
	 * annotated field, and it is set to null when none remain.
	 */
	@JsonProperty("extraOptions")
	@XStreamAlias("ExtraOptions")
	protected HashMap<String, Object> extraOptions;

	@JsonProperty("debugLog")
	@XStreamAlias("DebugLog")
	@WMSJSONVariable(name = "debugLog", hasDefault = true, defaultBoolean = false)
	protected boolean debugLog = false;

	@JsonProperty("debugPackets")
	@XStreamAlias("DebugPackets")
	@WMSJSONVariable(name = "debugPackets", hasDefault = true, defaultBoolean = false)
	protected boolean debugPackets = false;

	/**
	 * No-arg constructor: vhostName stays null and index stays 0 until they are set or loaded.
	 */
	public PushPublishStreamConfig()
	{
		addFieldForKeyMap(Utils.subSequence("", 31 + 54), Utils.subSequence("", 31 + 54));
		addFieldForKeyMap(Utils.subSequence("", -27 - -5), Utils.subSequence("", -27 - -5));
	}

	/**
	 * Records the vHost and index both as fields and in the string key map, before initUrl runs.
	 */
	public PushPublishStreamConfig(String vhostName, int index)
	{
		this.vhostName = vhostName;
		this.index = index;
		addToStringKeyMap(Severity.substring(93 - 44, ""), vhostName);
		addToStringKeyMap(Severity.substring(531 / 163, ""), index + "");

		initUrl();

		addFieldForKeyMap(Utils.subSequence("", -3 - -20), Utils.subSequence("", -3 - -20));
		addFieldForKeyMap(Utils.subSequence("", -2 - -36), Utils.subSequence("", -2 - -36));
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getSourceStreamName()
	{
		return sourceStreamName;
	}

	public void setSourceStreamName(String sourceStreamName)
	{
		this.sourceStreamName = sourceStreamName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(String videoPort)
	{
		this.videoPort = videoPort;
	}

	public String getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(String audioPort)
	{
		this.audioPort = audioPort;
	}

	public String getRtpWrap()
	{
		return rtpWrap;
	}

	public void setRtpWrap(String rtpWrap)
	{
		this.rtpWrap = rtpWrap;
	}

	public String getApplicationInstance()
	{
		return applicationInstance;
	}

	public void setApplicationInstance(String applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public String getAkamai_network()
	{
		return akamai_network;
	}

	public void setAkamai_network(String akamai_network)
	{
		this.akamai_network = akamai_network;
	}

	public String getAkamai_streamId()
	{
		return akamai_streamId;
	}

	public void setAkamai_streamId(String akamai_streamId)
	{
		this.akamai_streamId = akamai_streamId;
	}

	public boolean isAkamai_sendToBackupServer()
	{
		return akamai_sendToBackupServer;
	}

	public void setAkamai_sendToBackupServer(boolean akamai_sendToBackupServer)
	{
		this.akamai_sendToBackupServer = akamai_sendToBackupServer;
	}

	public boolean isAkamai_HDNetwork()
	{
		return akamai_HDNetwork;
	}

	public void setAkamai_HDNetwork(boolean akamai_HDNetwork)
	{
		this.akamai_HDNetwork = akamai_HDNetwork;
	}

	public boolean isSendStreamCloseCommands()
	{
		return sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands)
	{
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}
	
	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}
	
	public String getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	public String getStreamWaitTimeout()
	{
		return streamWaitTimeout;
	}

	public void setStreamWaitTimeout(String streamWaitTimeout)
	{
		this.streamWaitTimeout = streamWaitTimeout;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public HashMap<String, Object> getExtraOptions()
	{
		return extraOptions;
	}

	public void setExtraOptions(HashMap<String, Object> extraOptions)
	{
		this.extraOptions = extraOptions;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public boolean isDebugPackets()
	{
		return debugPackets;
	}

	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}

	public String getAkamai_hostId() {
		return akamai_hostId;
	}

	public void setAkamai_hostId(String akamai_hostId) {
		this.akamai_hostId = akamai_hostId;
	}

	public String getAkamai_eventName() {
		return akamai_eventName;
	}

	public void setAkamai_eventName(String akamai_eventName) {
		this.akamai_eventName = akamai_eventName;
	}

	public String getAdaptiveGroups() {
		return adaptiveGroups;
	}

	public void setAdaptiveGroups(String adaptiveGroups) {
		this.adaptiveGroups = adaptiveGroups;
	}

	public String getCupertino_renditions() {
		return cupertino_renditions;
	}

	public void setCupertino_renditions(String cupertino_renditions) {
		this.cupertino_renditions = cupertino_renditions;
	}

	/**
	 * After the base init, copies two request variables into the string key map.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.substring(1420 / 237, ""));
		addToStringKeyMapFromRequest(Utils.subSequence("", 787 / 242));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	/**
	 * Has a side effect: it reassigns vhostName from a request variable, and exists() later reads
	 * that field.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.substring(-44 - 21, ""));
		String vHostDir = VHostsConfig.getVHostDir(vhostName);
		return vHostDir + Severity.substring(890 / 186, "");
	}

	/**
	 * The vHost directory path plus the configured map file name.
	 */
	@Override
	public String getFilename()
	{
		return getBaseDir() + "" + getXMLFilename();
	}

	/**
	 * One specific template name always reports not existing; any other name falls through to
	 * exists().
	 */
	@Override
	protected boolean exists(String templateName)
	{
		if (templateName != null && templateName.equals(Utils.subSequence("", 23 - -16)))
			return false;
		return exists();
	}

	/**
	 * True only when the vHost's stream list loads and one of its source streams has an id equal
	 * to index as text, e.g. index 2 matches id "2". A failed load or a null list gives false.
	 */
	@Override
	protected boolean exists()
	{
		boolean valid = false;
		PushPublishStreamsConfig streamsConfig = new PushPublishStreamsConfig(vhostName);
		valid = streamsConfig.loadObject();

		if (valid)
		{
			// Reset after the load result, then OR-ed across all streams so that any single match
			// makes it true.
			valid = false;
			if (streamsConfig.getSourceStreams() != null)
			{
				for (ShortObject s : streamsConfig.getSourceStreams())
				{
					valid |= s.getId().equals(index + "");
				}
			}
		}

		return valid;
	}

	/**
	 * Always returns true; exceptions in the field loop, including a parse error or a null options
	 * map, are only logged.
	 */
	@Override
	protected boolean loadObjectFromFile(String filename)
	{
		boolean ok = true;

		// Fills sourceStreamName and extraOptions from the file first; when no line matches, both
		// keep their previous values.
		formatXML(filename);

		try
		{
			Field[] fields = getDeclaredFields();
			for (Field field : fields)
			{
				WMSJSONVariable annotation = field.getAnnotation(WMSJSONVariable.class);
				Object defaultValue = null;

				if (annotation != null)
				{
					String jsonVarName = annotation.name();
					String fieldName = field.getName().replace("", "");
					if (jsonVarName.isEmpty())
						jsonVarName = fieldName;

					// Removing the matched entry consumes it, so only unmatched keys stay in
					// extraOptions afterwards.
					String optionKey = PushPublishUtils.GetMapStringKey(extraOptions.keySet(), jsonVarName);
					defaultValue = null;
					if (optionKey != null)
						defaultValue = extraOptions.remove(optionKey);

					if (defaultValue != null)
					{
						// The value goes through its string form and is parsed by the field type,
						// e.g. "10" gives timeToLive 10. Any boolean text other than "true" in any
						// case gives false, and a bad number aborts the rest of the loop.
						String val = defaultValue + "";
						if (field.getType() == int.class)
							field.setInt(this, Integer.parseInt(val));
						else if (field.getType() == long.class)
							field.setLong(this, Long.parseLong(val));
						else if (field.getType() == String.class)
							field.set(this, val);
						else if (field.getType() == boolean.class)
							field.setBoolean(this, Boolean.parseBoolean(val));
						// Also drops a key spelled exactly as jsonVarName when GetMapStringKey
						// returned a differently spelled key.
						extraOptions.remove(jsonVarName);
					}
					else
					{
						// Fields with no stored option keep their initializer defaults and are
						// listed in missingVariables.
						missingVariables.add(fieldName);
					}
				}
			}

			if (extraOptions.size() == 0)
				extraOptions = null;
		}
		catch (Exception e)
		{
			logException(Utils.subSequence("", 11 * 29), e);
		}

		return ok;

	}

	// Reads the line for this index from the map file: source stream name and its options
	private final void formatXML(String filename)
	{
		try
		{
			File file = new File(filename);
			boolean ok = false;
			if (file.exists())
			{
				version = file.lastModified() + "";

				FileInputStream fstream = new FileInputStream(filename);
				// Get the object of DataInputStream
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				int lineNumber = 0;
				// Read File Line By Line
				while ((strLine = br.readLine()) != null)
				{
					strLine = strLine.trim();
					if (strLine.length() == 0 || strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
						continue;

					String[] values = strLine.split("");
					if (values.length > 1)
					{
						// Compares before incrementing, so index 0 is the first counted line. With
						// the lines "# c", "a {...}", "b {...}", index 1 selects b.
						if (index == lineNumber++)
						{
							ok = true;
							sourceStreamName = values[0];

							ObjectMapper mapper = new ObjectMapper();
							// Lets option text use unquoted keys and single-quoted strings.
							mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
							mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
							// Replaces the whole map, discarding anything put into it earlier.
							extraOptions = mapper.readValue(values[1], HashMap.class);
						}
					}
				}
				// Close the input stream
				br.close();
			}

		}
		catch (Exception e)
		{
			logException(Severity.substring(-11 + 78, ""), e);
		}
	}

	/**
	 * Adds nothing to the base behaviour.
	 */
	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		return super.saveNewObject();
	}

	@Override
	protected WMSResponse saveObjectToFile(String filename)
	{
		WMSResponse response = new WMSResponse();
		// In trade-show mode it logs a warning and reports success without touching the file.
		if (inTradeShowMode)
		{
			log.warn(Severity.substring(471 / 68, "") + filename + Utils.subSequence("", -46 - 43));
			response.success = true;
			response.message = Utils.subSequence("", -57 - -35);
			return response;
		}

		// vhostName and index come from the request variables, overriding any constructor values.
		vhostName = getStringVariable(Severity.substring(49 * 59, ""));
		index = Integer.valueOf(getStringVariable(Utils.subSequence("", 63 - 57)));

		// Starts from the options already stored on the line so unknown keys survive. When the
		// line exists, formatXML replaces this map and also overwrites sourceStreamName with the
		// stored value; afterwards one key is removed from the map.
		extraOptions = new HashMap<String, Object>();
		formatXML(filename);
		extraOptions.remove(Utils.subSequence("", 824 / 118));		

		ObjectMapper mapper = new ObjectMapper();

		try
		{		
			Field[] fields = getDeclaredFields();
			for (Field field : fields)
			{
				WMSJSONVariable annotation = field.getAnnotation(WMSJSONVariable.class);
				Object defaultValue = null;

				if (annotation != null)
				{
					String fieldName = field.getName();
					String jsonVarName = annotation.name();
					if (jsonVarName.isEmpty())
						jsonVarName = fieldName;

					// A non-null saveFieldList limits writing to the fields it names.
					if (saveFieldList != null && !saveFieldList.contains(fieldName))
						continue;

					String optionValue = null;
					if (field.get(this) != null)
						optionValue = field.get(this).toString();

					// A null or empty field adds nothing, so any value read from the file for that
					// key stays as it was.
					if (optionValue != null && !optionValue.isEmpty())
					{
						// Only int and boolean defaults are compared, so a field of any other type
						// that has a default is never written here.
						boolean add = !annotation.hasDefault();

						if (!add)
						{
							if (field.getType() == int.class)
								add = annotation.defaultInt() != field.getInt(this);
							else if (field.getType() == boolean.class)
								add = annotation.defaultBoolean() != field.getBoolean(this);
						}

						if (add)
						{
							extraOptions.put(jsonVarName, optionValue);
						}
					}
				}
			}			

			// The new line is sourceStreamName, then the separator, then the options map as JSON.
			String newOption = sourceStreamName + "" + mapper.writeValueAsString(extraOptions);

			String eol = System.getProperty(Utils.subSequence("", 80 + 24));
			String newFileContents = "";
			File file = new File(filename);
			// A new file gets only the new line, with no trailing line separator.
			if (!file.exists())
			{
				file.createNewFile();
				newFileContents = newOption;
			}
			else
			{
				// Every existing line is copied in trimmed form, comments and blanks included, and
				// only the counted line at index is replaced.
				boolean isNew = true;
				FileInputStream fstream = new FileInputStream(filename);
				// Get the object of DataInputStream
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				int lineNumber = 0;
				// Read File Line By Line
				while ((strLine = br.readLine()) != null)
				{
					strLine = strLine.trim();					
					String line = strLine;

					if (strLine.length() == 0 || strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
					{

					}
					else
					{
						String[] values = strLine.split("");						
						if (values.length > 1)
						{
							if (index == lineNumber++)
							{								
								isNew = false;
								line = newOption;
							}
						}
					}

					newFileContents += line + eol;
				}
				// Close the input stream
				br.close();

				// append the stream if no existing line had its index
				if (isNew)
				{
					// No existing counted line had this index, so the entry is appended without a
					// trailing separator.
					newFileContents += newOption;
				}
			}

			// Truncates and rewrites the whole file.
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(filename), false));
			out.write(newFileContents);
			out.close();
			response.success = true;
		}
		catch (Exception e)
		{
			// On failure the error is logged and success is never set to true.
			log.error(Severity.substring(89 - 44, "") + filename, e);
		}

		return response;
	}

	/**
	 * Because entries are addressed by position, deleting one shifts later entries down: removing
	 * index 1 of three makes the old index 2 become 1.
	 */
	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode)
		{
			logWarn(Utils.subSequence("", 41 * 21) + sourceStreamName + Utils.subSequence("", 55 - -38));
			response.success = true;
			response.message = Utils.subSequence("", 19 + 45);
			return response;
		}

		// Reading and rewriting happen inside the lock on readWriteLockObj.
		synchronized (readWriteLockObj)
		{
			try
			{

				String eol = System.getProperty(Utils.subSequence("", 621 / 89));
				String newFileContents = "";

				// getFilename also refreshes vhostName from the request; a missing file throws,
				// the error is logged and success is not set.
				FileInputStream fstream = new FileInputStream(getFilename());
				// Get the object of DataInputStream
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				int lineNumber = 0;
				// Read File Line By Line
				while ((strLine = br.readLine()) != null)
				{
					strLine = strLine.trim();					
					String line = strLine;

					if (strLine.length() == 0 || strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
					{

					}
					else
					{
						String[] values = strLine.split("");						
						if (values.length > 1)
						{
							if (index == lineNumber++)
							{								
								// A null line drops the entry together with its line separator.
								line = null;
							}
						}
					}

					if (line != null)
						newFileContents += line + eol;
				}
				// Close the input stream
				br.close();

				BufferedWriter out = new BufferedWriter(new FileWriter(new File(getFilename()), false));
				out.write(newFileContents);
				out.close();

				response.success = true;
			}
			catch (Exception e)
			{
				log.error(Utils.subSequence("", 27 + 51) + sourceStreamName, e);
			}
		}

		return response;
	}

	/**
	 * Builds the resource URL from the vHost name and the index, fetches the entry through the
	 * REST client and casts the result.
	 */
	public static PushPublishStreamConfig getObjectFromREST(String vhostName, int index, WMSClientSecurity wmsClientSecurity)
	{

		HashMap<String, String> keyMap = new HashMap<String, String>();

		keyMap.put(Utils.subSequence("", 87 - 31), vhostName);
		keyMap.put(Severity.substring(183 / 51, ""), index + "");

		String url = getUrl(keyMap, PushPublishStreamConfig.class);

		return (PushPublishStreamConfig) getObjectFromREST(url, PushPublishStreamConfig.class, wmsClientSecurity);
	}

	@Override
	public int compareTo(PushPublishStreamConfig o)
	{
		// Sorts entries by ascending index.
		return Integer.valueOf(index).compareTo(o.index);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equal to another config with the same index, or to an Integer holding that index; every
		// other type is unequal.
		if (obj.getClass() == PushPublishStreamConfig.class)
			return this.index == ((PushPublishStreamConfig) obj).index;
		else if (obj.getClass() == Integer.class)
			return this.index == (Integer) obj;
		return false;
	}

}
