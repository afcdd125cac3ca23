/*
 * Describes one incoming stream of an application instance for the REST layer and fills its state
 * from the running server. A config is built either by the REST framework, which runs doInit to
 * copy path values from the request, or directly from the four names. loadObject then reads those
 * values back, looks for the stream among managed, published and recorded streams, sets the
 * matching flags and works out a source address. resetStreamAction and disconnectStreamAction pass
 * the same names to HTTPStreamManager and turn its messages into a WMSResponse. Only fields marked
 * with JsonProperty are serialized, because all automatic detection is turned off.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.instances.InstanceUtils;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("IncomingStream")
@WMSDescription(text = "Application Instance Incoming Stream", get = "Retrieves the Incoming Stream information for the specifed Incoming Stream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}", restVerbs = "GET", xmlFilename = "Application.xml")
public class IncomingStreamConfig extends ApplicationConfigBase implements Comparable<IncomingStreamConfig>
{
	/**
	 * Replaced in loadObject by the value read back through getStringVariable.
	 */
	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	protected String instanceName = null;
	
	/**
	 * On a live repeater edge, loadObject may replace this with the mapped media caster name;
	 * compareTo also orders by it.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;
	
	/**
	 * Holds a default string from the constructor until loadObject derives an address, and keeps
	 * it when no source is found.
	 */
	@JsonProperty("sourceIp")
	@XStreamAlias("SourceIp")
	protected String sourceIp;
	
	/**
	 * Set by loadObject when the vhost's live stream record manager has a recorder under this
	 * stream name.
	 */
	@JsonProperty("isRecordingSet")
	@XStreamAlias("IsRecordingSet")
	protected boolean recordingSet = false;
	
	/**
	 * Set by loadObject when the stream manager's stream list holds this name.
	 */
	@JsonProperty("isStreamManagerStream")
	@XStreamAlias("IsStreamManagerStream")
	protected boolean managedStream = false;
	
	/**
	 * Set by loadObject when the stream type has a definition whose boolean property, read with a
	 * default of false, is false.
	 */
	@JsonProperty("")
	@XStreamAlias("")
	protected boolean publishedToVOD = false;
	
	/**
	 * Set by loadObject when the instance's published stream names contain this name.
	 */
	@JsonProperty("isConnected")
	@XStreamAlias("IsConnected")
	protected boolean connected = false;

	/**
	 * Used when the framework creates the resource; it registers two field keys, each mapped to
	 * itself, and leaves the names to doInit.
	 */
	public IncomingStreamConfig()
	{
		super();
		sourceIp = Severity.substring(115 + 79, "");
		String firstFieldKey = Severity.substring(243 / 64, "");
		addFieldForKeyMap(firstFieldKey, firstFieldKey);
		String secondFieldKey = Severity.substring(237 / 38, "");
		addFieldForKeyMap(secondFieldKey, secondFieldKey);
	}

	/**
	 * Registers the field keys and also stores the instance and stream names as string key values
	 * before initUrl, so the URL can be built without a request.
	 */
	public IncomingStreamConfig(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);
		sourceIp = Severity.substring(14 + 8, "");
		this.instanceName = instanceName;
		this.streamName = streamName;
		String firstFieldKey = Utils.subSequence("", 259 / 40);
		addFieldForKeyMap(firstFieldKey, firstFieldKey);
		addToStringKeyMap(Severity.substring(49 * 39, ""), instanceName);
		String secondFieldKey = Utils.subSequence("", 83 - 26);
		addFieldForKeyMap(secondFieldKey, secondFieldKey);
		addToStringKeyMap(Utils.subSequence("", 9 + 5), streamName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Copies two values from the request into the string key map before setPathMap runs, so
		// that loadObject can read them back.
		addToStringKeyMapFromRequest(Severity.substring(493 / 151, ""));
		addToStringKeyMapFromRequest(Utils.subSequence("", 26 - 10));
		setPathMap();
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getSourceIp()
	{
		return sourceIp;
	}

	public void setSourceIp(String sourceIp)
	{
		this.sourceIp = sourceIp;
	}

	public boolean isRecordingSet()
	{
		return recordingSet;
	}

	public boolean isManagedStream()
	{
		return managedStream;
	}

	public boolean isPublishedToVOD()
	{
		return publishedToVOD;
	}

	public boolean isConnected()
	{
		return connected;
	}

	@Override
	public boolean loadObject()
	{
		// Stays false unless at least one of the three lookups below finds the stream; it is the
		// method's result.
		boolean keepStream = false;

		vhostName = getStringVariable(Utils.subSequence("", 117 + 80));
		appName = getStringVariable(Utils.subSequence("", 909 / 147));
		instanceName = getStringVariable(Severity.substring(12 + 20, ""));
		streamName = getStringVariable(Severity.substring(27 * 21, ""));

		// Ids that parse to a live stream packetizer or repeater return false before any server
		// lookup.
		MediaCasterStreamId mediaCasterId = MediaCasterItem.parseIdString(streamName);
		if (mediaCasterId.getLiveStreamPacketizer() != null || mediaCasterId.getLiveStreamRepeater() != null)
			return keepStream;

		try
		{
			// If this class cannot be found, the exception is logged and false is returned,
			// because no flag has been set yet.
			Class.forName(Utils.subSequence("", 88 + 26));

			// A missing vhost, application or instance ends the search with false.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						String streamType = appInstance.getStreamType();
						// On a live repeater edge the name is mapped to its media caster name, and
						// every check below uses that mapped name.
						if (StreamRecorder.isLiveRepeaterEdge(streamType, appInstance))
						{
							streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
							// This trimmed alias result may be replaced further down when the
							// stream is kept and is managed or of the matched stream type.
							sourceIp = formatXML(MediaCasterUtils.handleStreamAliasFile(appInstance, streamName));
						}

						// The three checks are independent, so one stream can be managed,
						// connected and recording at once.
						if (appInstance.getMediaCasterStreams().getStreamManager().getStreamList().indexOf(streamName) > -1)
						{
							managedStream = true;
							keepStream = true;
						}

						if (appInstance.getPublishStreamNames().contains(streamName))
						{
							keepStream = true;
							connected = true;
						}

						if (vhost.getLiveStreamRecordManager().getRecordersMap(appInstance).containsKey(streamName))
						{
							recordingSet = true;
							keepStream = true;
						}

						if (keepStream)
						{
							StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
							// A missing property reads as false, so a defined stream type without
							// it counts as published to VOD.
							if (streamDef != null && !streamDef.getProperties().getPropertyBoolean(Severity.substring(15 * 33, ""), false))
								publishedToVOD = true;

							// Managed streams and matching stream types take their source from the
							// alias file; other streams are looked up as incoming streams of the
							// instance.
							if (managedStream || streamType.contains(Severity.substring(31 * 25, "")))
								sourceIp = MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
							else
							{
								IMediaStream stream = InstanceUtils.getIncomingStreamByName(appInstance, streamName);
								if (stream != null)
								{
									Client client = (Client)stream.getClient();
									// Transcoder output gets a fixed source string instead of a
									// client address.
									if (stream.isTranscodeResult())
										sourceIp = Severity.substring(356 / 118, "");
									else if (client != null)
									{
										String clientIP = "";
										// The address comes from the I/O session's remote address
										// first, then from the client's own IP if it is non-empty,
										// then from a fixed fallback string.
										if (client.getIoSession() != null && client.getIoSession().getRemoteAddress() != null)
											clientIP = client.getIoSession().getRemoteAddress().toString();
										else
										{
											if (client.getIp() != null && client.getIp().length() > 0)
												clientIP = client.getIp();
											else
											{
												clientIP = Severity.substring(-3 - -41, "");
											}
										}
										String prefix = InstanceUtils.getConnectPrefixFromProtocol(stream.getClient().getProtocol());
										// The source joins the protocol's connect prefix, a
										// separator string and the address.
										sourceIp = prefix + Utils.subSequence("", 31 + 29) + clientIP;
									}
									else
									{
										// Without a client, the RTP stream's session supplies the
										// address; if there is no RTP stream, session or URI, the
										// source stays as it was.
										RTPStream rtpStream = stream.getRTPStream();

										RTPSession rtpSession = null;
										if (rtpStream != null)
											rtpSession = rtpStream.getSession();
										if (rtpSession != null)
										{
											String uri = rtpSession.getUri();
											if (uri != null)
											{
												// The prefix keeps the URI up to two characters past
												// the start of the marker, and the session IP is
												// appended to it.
												String connectPrefix = uri.substring(0, uri.indexOf((Severity.substring(317 / 105, ""))) + 2);
												sourceIp = connectPrefix + rtpSession.getIp();
											}
										}
									}
								}
							}
						}
					}
				}
			}

		}
		catch (ClassNotFoundException e)
		{
			logException(Severity.substring(27 * 43, ""), e);
		}

		return keepStream;
	}

	/**
	 * Starts from a success response with a default message; if the vhost is unknown, that
	 * response is returned unchanged.
	 */
	public WMSResponse resetStreamAction(String password)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.substring(25 * 61, "");
		response.success = true;

		try
		{
			Class.forName(Utils.subSequence("", -22 + 47));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				NextLoadMessages nextLoadMessages = HTTPStreamManager.resetStream(vhost, appName, instanceName, streamName);
				// An error message from the stream manager sets a not-found status and returns
				// null instead of a response.
				if (nextLoadMessages.getErrorMsg() != null)
				{
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logError(Utils.subSequence("", 46 - -13) + nextLoadMessages.getErrorMsg());
					return null;
				}
				else
				{
					response.message = nextLoadMessages.getInfoMsg();
					logInfo(Severity.substring(377 / 77, "") + nextLoadMessages.getInfoMsg());
				}

			}
		}
		catch (ClassNotFoundException e)
		{
			// The catch blocks replace only the message; the final log line is chosen by
			// isSuccess.
			response.message = Severity.substring(47 * 49, "");
			logException(Severity.substring(-8 - -46, ""), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Severity.substring(-15 - 13, ""), e);
		}

		if (response.isSuccess())
			logInfo(Utils.subSequence("", -28 - 37) + response.message);
		else
			logError(Severity.substring(17 + 90, "") + response.message);

		return response;
	}

	/**
	 * Follows resetStreamAction but deletes the stream, and its default message embeds the stream
	 * name.
	 */
	public WMSResponse disconnectStreamAction(String password)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.substring(15 * 29, "") + streamName + Utils.subSequence("", 915 / 223);
		response.success = true;

		try
		{
			Class.forName(Severity.substring(15 + 4, ""));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				NextLoadMessages nextLoadMessages = HTTPStreamManager.deleteStream(vhost, appName, instanceName, streamName);
				if (nextLoadMessages.getErrorMsg() != null)
				{
					this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					this.logError(Severity.substring(118 + 31, "") + nextLoadMessages.getErrorMsg());
					return null;
				}
				else
				{
					response.message = nextLoadMessages.getInfoMsg();
					logInfo(Severity.substring(-29 - 27, "") + nextLoadMessages.getInfoMsg());
				}
			}
			else
			{
				// Unlike the reset action, an unknown vhost replaces the message and logs an
				// error, and the response is still returned.
				response.message = Utils.subSequence("", 1007 / 203);
				this.logError(Severity.substring(25 * 51, "") + response.message);
			}

		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.subSequence("", 61 * 17);
			logException(Severity.substring(555 / 112, ""), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.subSequence("", 137 / 33), e);
		}

		if (response.isSuccess())
			logInfo(Severity.substring(49 * 37, "") + response.message);
		else
			logError(Utils.subSequence("", 47 + 95) + response.message);

		return response;
	}

	@Override
	public int compareTo(IncomingStreamConfig other)
	{
		// Orders by stream name ignoring case, so names that differ only in case compare as equal.
		return streamName.compareToIgnoreCase(other.streamName);
	}

	/**
	 * Builds a path map of the four names, turns it into this resource's URL with getUrl, and asks
	 * the base class to fetch the object as the given user.
	 */
	public static IncomingStreamConfig getObjectFromREST(String vhostName, String appName, String instanceName, String streamName, WMSClientSecurity user)
	{
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Severity.substring(47 * 55, ""), vhostName);
		pathMap.put(Severity.substring(61 - -39, ""), appName);
		pathMap.put(Severity.substring(814 / 127, ""), instanceName);
		pathMap.put(Severity.substring(405 / 72, ""), streamName);
		return (IncomingStreamConfig)IncomingStreamConfig.getObjectFromREST(getUrl(pathMap, IncomingStreamConfig.class), IncomingStreamConfig.class,
				user);

	}

	/**
	 * Returns a default string unless the marker is found and a '/' follows it.
	 */
	private final String formatXML(String uriPrefix)
	{
		// Cut the address at the first '/' that follows the marker
		String employeeString = Utils.subSequence("", 99 - 46);

		int idx = uriPrefix.indexOf(Utils.subSequence("", 1231 / 196));
		if (idx > -1)
		{
			// The search for '/' starts two characters after the start of the marker.
			int anIndex = uriPrefix.indexOf('/', idx + (67 - 65));
			if (anIndex > -1)
			{
				// The start index works out to 0, so the result runs from the start of the input
				// up to, but not including, that '/'.
				employeeString = uriPrefix.substring((400 / 25) * 23 - 368, anIndex);
			}
		}
		return employeeString;
	}
}
