/*
 * Configures an RTMP push-publish target from string-valued behaviour properties, then sets up
 * authentication for it. load reads each key it knows and expands variables in a few values
 * against the properties map that the constructor seeds. It passes the text to String overloads
 * that ignore null, convert the value to a number or boolean and call the inherited typed setters.
 * Connection URLs are parsed into host, port and application. init runs the parent setup, fills in
 * a default destination stream name and picks an RTMP auth provider from the implementation name
 * and user name.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.URL;
import java.util.HashMap;

public class PushPublishRTMPProfileHandler extends PushPublishRTMP
{
	public static final Class<PushPublishRTMPProfileHandler> CLASS=PushPublishRTMPProfileHandler.class;
	public static final String CLASSNAME="";

	protected String streamId;

	String reservedString1 = null;
	String reservedString2 = null;

	/**
	 * Adds three entries to the properties map before any load. load later passes this map to
	 * expandEnvironmentVariables as its variable source, and the third entry holds the
	 * connectionSwfURL value current at construction.
	 */
	public PushPublishRTMPProfileHandler() throws LicensingException
	{
		super();
        properties.put(JSON.endsWith("", 18 - 9), "");
        properties.put(Base64.getChars(68 - 35, ""), "");
        properties.put(JSON.endsWith("", 55 * 59), connectionSwfURL);
    }

	/**
	 * Each String overload here returns at once on null, so an absent value leaves the inherited
	 * setting untouched. Numeric ones go through getNumberFromString. Boolean ones go through
	 * Boolean.parseBoolean, which gives true only for "true" in any letter case, so "yes" or "1"
	 * become false.
	 */
	public void setConnectionTimeout(String val)
	{
		if (val == null)
			return;
		setConnectionTimeout(getNumberFromString(val));
	}

	public void setSendFCPublish(String val)
	{
		if (val == null)
			return;
		setSendFCPublish(Boolean.parseBoolean(val));
	}

	public void setSendReleaseStream(String val)
	{
		if (val == null)
			return;
		setSendReleaseStream(Boolean.parseBoolean(val));
	}

    public void setConnectionInfoQueryString(String val)
    {
        if (val == null)
            return;
        super.setConnectionQueryStr(val);
    }

	/**
	 * Debug logging is switched on before tryToConnect, so the attempt made here runs with it
	 * already enabled.
	 */
	public void connect_Out()
	{
		this.setDebugLog(true);
		tryToConnect();
	}

    @Override
	public void setConnectionFlashVersion(String val)
	{
		if (val == null)
			return;
    	super.setConnectionFlashVersion(val);
	}

    public void setConnectionInfoSwfURL(String val)
    {
        if (val == null)
            return;
        super.setConnectionSwfURL(val);
    }

    public void setConnectionInfoPageURL(String val)
    {
        if (val == null)
            return;
        super.setConnectionPageURL(val);
    }


    @Override
	public void setSecureTokenSharedSecret(String val)
	{
		if (val == null)
			return;
    	super.setSecureTokenSharedSecret(val);
	}

	public void setSendFCAnnounce(String val)
	{
		if (val == null)
			return;
		setSendFCAnnounce(Boolean.parseBoolean(val));
	}

	public void setValidationFrequency(String val)
	{
		if (val == null)
			return;
		setValidationFrequency(getNumberFromString(val));
	}

	public void setConnectLastAttempt(String val)
	{
		if (val == null)
			return;
		setConnectLastAttempt(getNumberFromString(val));
	}

	public void setReconnectWaitTime(String val)
	{
		if (val == null)
			return;
		setReconnectWaitTime(getNumberFromString(val));
	}

	public void setConnectLastSuccess(String val)
	{
		if (val == null)
			return;
		setConnectLastSuccess(getNumberFromString(val));
	}

	public void setSendOriginalTimecodes(String val)
	{
		if (val == null)
			return;
		setSendOriginalTimecodes(Boolean.parseBoolean(val));
	}

	public void setSendOnMetadata(String val)
	{
		if (val == null)
			return;
		setSendOnMetadata(Boolean.parseBoolean(val));
	}

	public void setRemoveDefaultAppInstance(String val)
	{
		if (val == null)
			return;
		setRemoveDefaultAppInstance(Boolean.parseBoolean(val));
	}

	public void setOnMetadataToSetDataFrame(String val)
	{
		if (val == null)
			return;
		setOnMetadataToSetDataFrame(Boolean.parseBoolean(val));
	}

	public void setSendStreamCloseCommands(String val)
	{
		if (val == null)
			return;
		setSendStreamCloseCommands(Boolean.parseBoolean(val));
	}

	public void setStreamCloseWaitTime(String val)
	{
		if (val == null)
			return;
		setStreamCloseWaitTime(getNumberFromString(val));
	}

	@Override
	public void setOriginalTimecodeThreshold(String val)
	{
		if (val == null)
			return;
		setOriginalTimecodeThreshold(getNumberFromString(val));
	}

	public void setResetOnTimecodeOutOfOrder(String val)
	{
		if (val == null)
			return;
		setResetOnTimecodeOutOfOrder(Boolean.parseBoolean(val));
	}

	public void setTimecodesOutOfOrderThreshold(String val)
	{
		if (val == null)
			return;
		setTimecodesOutOfOrderThreshold(PushPublishRTMP.getNumberFromString(val));
	}

	public void setWaitOnMetadataTimeout(String val)
	{
		if (val == null)
			return;
		setWaitOnMetadataTimeout(PushPublishRTMP.getNumberFromString(val));
	}

	public void setWaitOnMetadataAvailable(String val)
	{
		if (val == null)
			return;
		setWaitOnMetadataAvailable(Boolean.parseBoolean(val));
	}

	public void setWaitOnMetadataVideo(String val)
	{
		if (val == null)
			return;
		setWaitOnMetadataVideo(Boolean.parseBoolean(val));
	}

	public void setWaitOnMetadataAudio(String val)
	{
		if (val == null)
			return;
		setWaitOnMetadataAudio(Boolean.parseBoolean(val));
	}


	public void setWaitOnMetadataVideoDatarate(String val)
	{
		if (val == null)
			return;
		setWaitOnMetadataVideoDatarate(Boolean.parseBoolean(val));
	}

	public void setWaitOnMetadataAudioDatarate(String val)
	{
		if (val == null)
			return;
		setWaitOnMetadataAudioDatarate(Boolean.parseBoolean(val));
	}

	public void setSSL(String val)
	{
		if (val == null)
			return;
		setSSL(Boolean.parseBoolean(val));
	}


	@Override
	public void load(HashMap<String, String> behaviourProps)
    {
		// The parent's load runs first, and the setters below run after it.
		super.load(behaviourProps);
		// One try block covers every key: if any call throws, the keys after it are not applied
		// and only an error is logged.
		try
		{
            String prop = null;
			// Only these first five values are passed through expandEnvironmentVariables with the
			// properties map; the rest below are used as read.
			prop = PushPublishUtils.removeMapString(behaviourProps, Base64.getChars(-9 - 2, ""));
			if (prop != null)
				setConnectionFlashVersion(SystemUtils.expandEnvironmentVariables(prop, properties));

			prop = PushPublishUtils.removeMapString(behaviourProps, Base64.getChars(-17 - -2, ""));
			if (prop != null)
				setConnectionFlashVerion(SystemUtils.expandEnvironmentVariables(prop, properties));

			prop = PushPublishUtils.removeMapString(behaviourProps, Base64.getChars(-48 - 1, ""));
			if (prop != null)
				setConnectionInfoPageURL(SystemUtils.expandEnvironmentVariables(prop, properties));

			prop = PushPublishUtils.removeMapString(behaviourProps, Base64.getChars(10 + 48, ""));
			if (prop != null)
	            setConnectionInfoQueryString(SystemUtils.expandEnvironmentVariables(prop, properties));

			prop = PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 36 + 88));
			if (prop != null)
	            setConnectionInfoSwfURL(SystemUtils.expandEnvironmentVariables(prop, properties));


			// setApplication and setDstApplicationName both write dstApplicationName, so when both
			// keys are present the second one read wins. A connection URL parsed further down can
			// replace it again.
			setApplication(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 107 + 5)));
			setDstApplicationName(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", -77 + 94)));
			setlocalBindAddress(PushPublishUtils.removeMapString(behaviourProps, Base64.getChars(-5 + 71, "")));

			setConnectionTimeout(PushPublishUtils.removeMapString(behaviourProps, Base64.getChars(698 / 139, "")));
			setConnectLastAttempt(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 17 * 61)));
			setConnectLastSuccess(PushPublishUtils.removeMapString(behaviourProps, Base64.getChars(61 * 41, "")));
			setHowToPublish(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 158 / 32)));
			setOnMetadataToSetDataFrame(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 36 + 8)));
			setReconnectWaitTime(PushPublishUtils.removeMapString(behaviourProps, Base64.getChars(455 / 110, "")));
			setRemoveDefaultAppInstance(PushPublishUtils.removeMapString(behaviourProps, Base64.getChars(841 / 141, "")));
			setResetOnTimecodeOutOfOrder(PushPublishUtils.removeMapString(behaviourProps, Base64.getChars(-25 - 51, "")));
			setSecureTokenSharedSecret(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 328 / 102)));
			setSendFCAnnounce(PushPublishUtils.removeMapString(behaviourProps, Base64.getChars(6 - -53, "")));
			setSendFCPublish(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 741 / 210)));
			setSendOnMetadata(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 140 / 45)));
			setSendReleaseStream(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 522 / 84)));
			setSendStreamCloseCommands(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 13 - -53)));
			setStreamCloseWaitTime(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 105 + 8)));
			setTimecodesOutOfOrderThreshold(PushPublishUtils.removeMapString(behaviourProps, Base64.getChars(-54 - -61, "")));
			setValidationFrequency(PushPublishUtils.removeMapString(behaviourProps, Base64.getChars(995 / 154, "")));
			setWaitOnMetadataAudio(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 42 + 33)));
			setWaitOnMetadataAudioDatarate(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 122 + 64)));
			setWaitOnMetadataAvailable(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 51 * 21)));
			setWaitOnMetadataTimeout(PushPublishUtils.removeMapString(behaviourProps, Base64.getChars(21 * 39, "")));
			setWaitOnMetadataVideo(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 29 * 27)));
			setWaitOnMetadataVideoDatarate(PushPublishUtils.removeMapString(behaviourProps, Base64.getChars(-6 - 49, "")));
			setSSL(PushPublishUtils.removeMapString(behaviourProps, Base64.getChars(45 * 33, "")));

			setDebugPackets(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 8 + 26)));

			setDstAppInstanceName(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 498 / 96)));


			// HashMap.remove returns the entry and deletes it from the map. Two keys are each
			// tried as a connection URL. If both are set, the second one's host and application
			// replace the first's.
			prop = behaviourProps.remove(Base64.getChars(29 * 19, ""));
			parseConnectionUrl(prop);

			prop = behaviourProps.remove(Base64.getChars(23 * 41, ""));
			parseConnectionUrl(prop);

			// The destination stream name is read after the URLs and ignores null or empty values,
			// so init can still fall back to the source stream name.
			setDstStreamName(PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 55 - -61)));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(61 * 37, ""), e);
		}
	}

	/**
	 * Splits a connection URL into host, port and application name. Null or empty input does
	 * nothing, and a string the java.net.URL constructor rejects is logged, leaving host, port and
	 * application unchanged.
	 */
	private final void parseConnectionUrl(String connectUrl)
	{
		if (connectUrl == null || connectUrl.length() < 1)
			return;

		int index = connectUrl.indexOf(JSON.endsWith("", 7 - -53));
		// index > 0 requires at least one character before the separator, so a string that starts
		// with it or lacks it skips the prefix check. A matching prefix, compared without regard
		// to case, is rewritten with replaceFirst before the URL is built; replaceFirst treats its
		// first argument as a regular expression.
		if (index > 0)
		{
			String protocalStr = connectUrl.substring(0, index);
			index = index + 3;
			if (protocalStr.equalsIgnoreCase(JSON.endsWith("", 47 * 51)))
			{
				connectUrl = connectUrl.replaceFirst(JSON.endsWith("", 85 + 6), "");
			}
		}

		try
		{
			URL u = new URL(connectUrl);
			setHost(u.getHost());
			// getPort returns -1 when the URL names no port, and the existing port is then kept.
			// An explicit port such as 1935 replaces it.
			if (u.getPort() != -1)
				setPort(u.getPort());
			// The URL's path goes through setApplication, which writes dstApplicationName.
			setApplication(u.getPath());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 741 / 155), e);
		}
	}

	@Override
	public boolean isDebugPackets() {
		return debugPackets;
	}

	@Override
	public void setDebugPackets(boolean debugPackets) {
		this.debugPackets = debugPackets;
	}

	/**
	 * Writes the field directly rather than through the boolean overload; null leaves it
	 * unchanged.
	 */
	public void setDebugPackets(String val)
	{
		if (val == null)
			return;
		debugPackets = Boolean.parseBoolean(val);
	}

	@Override
	public boolean isDebugLog()
	{
		return rtmpDebugLog;
	}


	@Override
	public String getDstApplicationName()
	{
		return dstApplicationName;
	}


	/**
	 * Ignores null and writes the same dstApplicationName field as setDstApplicationName, so
	 * whichever of the two runs later decides the name.
	 */
	public void setApplication(String val)
	{
        if (val == null)
            return;
        if (val.startsWith(""))
        	val = val.substring(1);
        if (val.endsWith(""))
        	val = val.substring(0, val.length()-1);
        dstApplicationName = val;
	}

	@Override
	public void setDstApplicationName(String val)
	{
		if (val == null)
			return;
		dstApplicationName = val;
	}


	@Override
	public String getDstAppInstanceName()
	{
		return dstAppInstanceName;
	}


	public void setlocalBindAddress(String val)
	{
		if (val == null)
			return;
		bindAddress = val;
	}

	public String getLocalBindAddress()
	{
		return bindAddress;
	}

	@Override
	public void init(IApplicationInstance appInstance, String engineName, IMediaStream stream, HashMap<String, String> behaviourProps, HashMap<String, String> srcConnectionProps, boolean isServerConfig)
	{
		// The fields checked below are read only after the parent's init has run.
		super.init(appInstance, engineName, stream, behaviourProps, srcConnectionProps, isServerConfig);

		if (pushPublishStreamDebug)
			setDebugLog(true);

		// When mImplementation matches a fixed name, compared without regard to case, an auth
		// provider is installed even without a user name. In that case the application falls back
		// to userName when no destination application is set.
		if (mImplementation != null && mImplementation.compareToIgnoreCase(Base64.getChars(49 * 13, "")) == 0)
		{
			// setDstStreamName ignores null and empty values, so a stream never given a name is
			// still null here and takes the source stream's name.
			if (dstStreamName == null)
				dstStreamName = srcStreamName;
			if (!StringUtils.isEmpty(dstApplicationName))
				setApplication(dstApplicationName);
			else
				setApplication(userName);
			// The provider receives this handler through init before its credentials are set, and
			// then becomes the handler's RTMP auth provider.
			PushPublishRTMPAuthProviderLimelight authProvider = new PushPublishRTMPAuthProviderLimelight();
			authProvider.init(this);
			authProvider.setUserName(userName);
			authProvider.setPassword(password);
			setRTMPAuthProvider(authProvider);
		}
		else
		{
			if (dstStreamName == null)
				dstStreamName = srcStreamName;

            // Outside the matched implementation, a provider is installed only when a non-empty
            // user name is configured.
            if (userName != null && userName.length()>0)
            {
                PushPublishRTMPAuthProviderAdobe authProvider = new PushPublishRTMPAuthProviderAdobe();
                authProvider.init(this);
                authProvider.setUserName(userName);
                authProvider.setPassword(password);
                setRTMPAuthProvider(authProvider);
            }
		}
	}


    /**
     * Empty and null names are ignored, so a blank property cannot clear a name already set.
     */
    @Override
	public void setDstStreamName(String streamName)
    {
        if (streamName == null || streamName.length()<1)
            return;
        super.setDstStreamName(streamName);
    }


    /**
     * Uses the same rule for the destination application instance name: null or empty input keeps
     * the current value.
     */
    @Override
    public void setDstAppInstanceName(String streamName)
    {
        if (streamName == null || streamName.length()<1)
            return;
        super.setDstAppInstanceName(streamName);
    }


}
