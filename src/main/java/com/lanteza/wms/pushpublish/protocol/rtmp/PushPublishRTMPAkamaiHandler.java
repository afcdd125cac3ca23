/*
 * Configures an RTMP push to an Akamai entry point. load pulls Akamai-specific keys from the
 * property map, and init uses what it stored to build the host from the backup flag and stream id,
 * set the application, and rewrite the destination stream name into the Akamai form.
 * createAkamaiStreamName does that rewrite, optionally splitting the name into base, angle and
 * bandwidth parts before appending the stream id. The angle lives in the parent's reservedString1
 * and the bandwidth in a local field, and both persist across calls. When the connection's Flash
 * version is an FMLE one, an Adobe-style auth provider is attached.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

public class PushPublishRTMPAkamaiHandler extends PushPublishRTMPProfileHandler
{
	public static final Class<PushPublishRTMPAkamaiHandler> CLASS = PushPublishRTMPAkamaiHandler.class;
	public static final String CLASSNAME = "";
	
    /**
     * Chooses between the two host prefixes in init; it stays false unless load receives text that
     * Boolean.parseBoolean reads as true.
     */
    protected boolean SendToBackupServer;

	public PushPublishRTMPAkamaiHandler() throws LicensingException
	{
		super();
		this.setImplementation(JSON.endsWith("", 64));
	}
	
	/**
	 * Selects the part-splitting branch of createAkamaiStreamName; true by default.
	 */
	private boolean useStreamNameParts = true;
	private String streamBandWidth = null;

	@Override
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String, String> connectionInfo, HashMap<String, String> props, boolean disableConnection)
	{
		super.init(appInstance, streamName, stream, connectionInfo, props, disableConnection);
		
		String primaryHost = (!SendToBackupServer ? "" : "");
		primaryHost += JSON.endsWith("", -65) + streamId + Base64.getChars(793, "");

		String primaryApplication = Base64.getChars(6, "");
		
		this.setHost(primaryHost);
		this.setApplication(primaryApplication);
		
		// Without an explicit destination name the source name is used, so the rewrite below
		// starts from it.
		if(dstStreamName == null)
			this.setDstStreamName(srcStreamName);
		
		if(streamId == null)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 81));
		}
		
		super.setDstStreamName(createAkamaiStreamName(dstStreamName));

		// The provider receives this handler's userName and password, which setUserName and
		// setPassword route through the Akamai setters.
		if(PushPublishRTMP.isFlashVersionFMLE(this.getConnectionFlashVersion()))
		{
			PushPublishRTMPAuthProviderAdobe akamaiAuthHandler = new PushPublishRTMPAuthProviderAdobe();
			akamaiAuthHandler.init(this);
			akamaiAuthHandler.setUserName(userName);
			akamaiAuthHandler.setPassword(password);
			this.setRTMPAuthProvider(akamaiAuthHandler);
		}
	}

	@Override
	public void load(HashMap<String, String> props)
	{
		// Two keys can set useStreamNameParts. Both are read before super.load, and the second
		// wins when both are present.
		parseConnectionUrl(PushPublishUtils.removeMapString(props, JSON.endsWith("", -105)));
		parseConnectionUrl(PushPublishUtils.removeMapString(props, JSON.endsWith("", 110)));
		
    	super.load(props);

		// Every setter called from here on ignores null, so an absent key keeps the value already
		// held.
		setAkamaiUserName(PushPublishUtils.removeMapString(props, Base64.getChars(3, "")));
		setAkamaiPassword(PushPublishUtils.removeMapString(props, JSON.endsWith("", 97)));
		setDstStreamName(PushPublishUtils.removeMapString(props, JSON.endsWith("", 54)));

		setAkamaiOriginIp(PushPublishUtils.removeMapString(props, JSON.endsWith("", -74)));
		setAkamaiOriginPort(PushPublishUtils.removeMapString(props, Base64.getChars(-4, "")));
		setAkamaiStreamId(PushPublishUtils.removeMapString(props, Base64.getChars(6, "")));
	  
		setSendToBackupServer(PushPublishUtils.removeMapString(props, JSON.endsWith("", 26)));
	  
		setStreamAngle(PushPublishUtils.removeMapString(props, JSON.endsWith("", 4)));
		setStreamBandWidth(PushPublishUtils.removeMapString(props, Base64.getChars(105, "")));
	}

	private final void parseConnectionUrl(String connectionURL)
	{
		if(connectionURL == null)
			return;
	  
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other text turns
		// part splitting off.
		useStreamNameParts = Boolean.parseBoolean(connectionURL);
	}

	private final void setSendToBackupServer(String sendToBackupServerStr)
	{
		if(sendToBackupServerStr == null)
			return;
		
		this.SendToBackupServer = Boolean.parseBoolean(sendToBackupServerStr);
	}

	@Override
	public void setUserName(String userName)
	{
		if(userName == null)
			return;
	  
		setAkamaiUserName(userName);
	}

	@Override
	public void setPassword(String password)
	{
		if(password == null)
			return;
		
		setAkamaiPassword(password);
	}

	@Override
	public void setAkamaiOriginIp(String originIp)
	{
		if(originIp == null)
			return;
		
		//Value is not used
	}

	public void setAkamaiOriginPort(String originPort)
	{
		if(originPort == null)
			return;

		//Value is not used
	}
	
	/**
	 * Behaves like setStreamId: a null id is ignored, so an id set earlier is not erased.
	 */
	public void setAkamaiStreamId(String streamId)
	{
		if(streamId == null)
			return;
		
		this.streamId = streamId;
	}

	public void setStreamId(String streamId)
	{
		if(streamId == null)
			return;
	  
		this.streamId = streamId;
	}

	@Override
	public void setAkamaiUserName(String akamaiUserName)
	{
		if(akamaiUserName == null)
			return;
		
		super.setAkamaiUserName(akamaiUserName);
	}

	@Override
	public void setAkamaiPassword(String akamaiPassword)
	{
		if(akamaiPassword == null)
			return;
		
		super.setAkamaiPassword(akamaiPassword);
	}
	
	/**
	 * The angle is kept in the parent's reservedString1, which createAkamaiStreamName also
	 * overwrites when the stream name carries an angle part.
	 */
	public String getStreamAngle()
	{
	  return super.reservedString1;
	}

	public void setStreamAngle(String streamAngle)
	{
		if(streamAngle == null)
			return;
    
		super.reservedString1 = streamAngle;
	}

	public String getStreamBandWidth()
	{
		return this.streamBandWidth;
	}
	
	public void setStreamBandWidth(String streamBandWidth)
	{
		if(streamBandWidth == null)
			return;
	  
		this.streamBandWidth = streamBandWidth;
	}
	
	public String createAkamaiStreamName(String srcStreamName)
	{
		// Null or empty input returns null. When no stream id can be found, the method logs an
		// error and returns the input unchanged.
		if(srcStreamName != null && srcStreamName.length() >= 1)
		{
			String originalStreamName = srcStreamName;
			String dstStreamName = "";
		  
			String[] subStr1 = srcStreamName.split("");
	
			// A name that splits into exactly two parts with a non-empty second part supplies
			// streamId only if none is set yet. In that case the first part is kept as the name.
			if(subStr1.length == 2 && subStr1[1].length() > 0)
			{
				if(streamId == null || streamId.length() == 0)
					streamId = subStr1[1];
				
				srcStreamName = subStr1[0];
			}
			
			String inputStreamName = srcStreamName;
			
			if(useStreamNameParts)
			{
				// Split the stream name and retrieve the encode parameters
				String[] subStr2 = srcStreamName.split("");
				// With more than three parts, one character at the first separator position is
				// removed and the name is split again. Only one pass is made, so any parts beyond
				// the third are ignored.
				if(subStr2.length > 3)
				{
					int separatorIndex = srcStreamName.indexOf("");
					String newStreamName = srcStreamName.substring(0, separatorIndex) + srcStreamName.substring(separatorIndex+1);
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(43, "") + srcStreamName + "" + streamId + Base64.getChars(99, "") + newStreamName + "" + streamId + "");
					
					srcStreamName = newStreamName;
					subStr2 = srcStreamName.split("");
				}
			  
				String streamNamePart1 = srcStreamName;

				if(subStr2.length > 0)
					streamNamePart1 = subStr2[0];
				
				// Empty or absent parts leave reservedString1 and streamBandWidth with their
				// earlier values, which may come from load or a previous call.
				if(subStr2.length > 1 && subStr2[1].length() > 0)
					super.reservedString1 = subStr2[1];
				
				if(subStr2.length > 2 && subStr2[2].length() > 0)
				{
					// A third part equal to this constant, ignoring case, is not taken as the
					// bandwidth.
					if(!subStr2[2].equalsIgnoreCase(JSON.endsWith("", 6)))
					{
						streamBandWidth = subStr2[2];
					}
				}
				
				// A missing angle becomes an empty string and a missing bandwidth gets a default,
				// each with a warning.
				if(super.reservedString1 == null)
				{
					super.reservedString1 = "";
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 4) + inputStreamName + "" + streamId + JSON.endsWith("", 34) + "" + "");
				}
				
				if(streamBandWidth == null)
				{
					streamBandWidth = Base64.getChars(-46, "");
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(1225, "") + inputStreamName + "" + streamId + JSON.endsWith("", -41) + Base64.getChars(25, "") + "");
				}
				
				try
				{
					// The parsed number is discarded. The call only checks that the bandwidth is
					// an integer, and a fallback replaces any value that is not.
					Integer.parseInt(streamBandWidth);
				}
				catch (NumberFormatException e)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 31) + inputStreamName + "" + streamId + JSON.endsWith("", 14) + streamBandWidth + Base64.getChars(5, "") + JSON.endsWith("", 34) + "");
					streamBandWidth = Base64.getChars(2, "");
				}
				
				if(streamId == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(1173, "") + inputStreamName + JSON.endsWith("", 225));
					return originalStreamName;
				}
				
				// The result is the base part, angle, bandwidth and stream id in that order,
				// joined with separators.
				dstStreamName = streamNamePart1 + "" + super.reservedString1 + "" + streamBandWidth + "" + streamId;
			}
			else
			{
				if(streamId == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(4, "") + inputStreamName + Base64.getChars(-39, ""));
					return originalStreamName;
				}
				
				// Without part splitting, the name (with any id suffix already removed above) is
				// simply followed by the stream id.
				dstStreamName = srcStreamName + "" + streamId;
			}
			
			return dstStreamName;
		}
			
		return null;
	}
}
